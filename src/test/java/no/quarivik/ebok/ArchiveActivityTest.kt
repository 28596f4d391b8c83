/*
 * Tests the archive screen for a logged-in account: listing an archived book, unarchiving it into
 * the library, and sorting by author through the options menu. The list's adapter is filled after
 * the screen starts, so each test waits for it before reading rows as maps of title and author.
 */
package no.quarivik.ebok

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.ListView
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ArchiveActivityTest : OnTheBookService() {

    @Test
    fun archivedBookIsListedAndUnarchivingDownloadsItIntoTheLibrary() {
        logIn()
        val activity = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        waitUntil { list.adapter != null }
        @Suppress("UNCHECKED_CAST")
        val row = list.adapter.getItem(0) as Map<String, CharSequence>
        // The title carries the archive label in parentheses, and several authors are joined with
        // a comma.
        assertEquals(listOf("Kaffe og kode (" + app.getString(R.string.archive_ebook) + ")", "Marte Lie, Jonas Berg"),
                listOf(row["title"].toString(), row["author"].toString()))

        // Tapping the first row opens a dialog, whose positive button unarchives that book.
        list.performItemClick(null, 0, 0)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val arkId = "5e1f0c2a-0000-4000-8000-000000000003"
        // The book counts as in the library once a params row exists for its ark id; the file is
        // saved under the book storage folder as the ark id plus .epub.
        waitUntil { LibraryDatabaseRoutines.getBookParamsUriFromArkId(app, arkId) != null }
        assertEquals(0, list.adapter.count)
        assertTrue(File(StorageUtil().getBookStorageFolder(), "$arkId.epub").length() > 0)
        // The server's archive list is now empty as well.
        assertEquals(0, offMain { app.serverAccess.getArchiveList(app)!!.length() })
    }

    /** The order chosen in the menu sorts the archive again and is kept under the archive's preference. */
    @Test
    fun choosingTheAuthorOrderSortsTheArchiveAndIsKept() {
        logIn()
        // Archives a second book so that there are two to sort, and the call must report success.
        assertTrue(offMain { app.serverAccess.fileToArchive("5e1f0c2a-0000-4000-8000-000000000002", app) }) // Fjellvandreren by Per Haugland
        val activity = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        waitUntil { list.adapter?.count == 2 }
        fun authors() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Map<*, *>)["author"].toString() }
        assertEquals(listOf("Per Haugland", "Marte Lie, Jonas Berg"), authors())

        // A RoboMenu filled by the activity's own onCreateOptionsMenu supplies the author item to
        // select.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        activity.onOptionsItemSelected(menu.findItem(R.id.archive_order_author))
        assertEquals(listOf("Marte Lie, Jonas Berg", "Per Haugland"), authors())
        // The choice is kept as 1 under archive_order.
        assertEquals(1, app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).getInt("archive_order", 0))
    }
}
