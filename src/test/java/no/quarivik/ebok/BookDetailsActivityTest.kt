/*
 * Opens the book details screen with a BookRecord passed as the "book_record" extra and checks
 * three flows against the book service. A bare record fetches its price, publisher and
 * description. An owned audiobook's table-of-contents tab returns the picked time as the activity
 * result. A sample download hands the downloaded file to the reader's main activity. Each test
 * logs in first through signIn, and waitUntil polls for results that background work delivers.
 */
package no.quarivik.ebok

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.adobe.reader.ReaderMainActivity
import java.io.File
import no.quarivik.ebok.bookshelves.BookRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The details screen as the library opens it, on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class BookDetailsActivityTest : OnTheBookService() {

    @Before
    fun signIn() = logIn()

    /**
     * The cast picks the Parcelable overload of putExtra. setup runs create, start and resume, so
     * the views are laid out before the test reads them.
     */
    private fun open(book: BookRecord) = Robolectric.buildActivity(BookDetailsActivity::class.java,
        Intent(app, BookDetailsActivity::class.java).putExtra("book_record", book as Parcelable)).setup().get()

    @Test
    fun aBookWithoutPriceGetsItsDetailsFromTheServer() {
        // Only a title and an ISBN are given, so the price and the table fill in once the server
        // answers; the price wait covers that.
        val activity = open(BookRecord(title = "Nattoget til Bodø", isbn = "9788203000041"))
        val price = activity.findViewById<TextView>(R.id.details_price_placeholder)

        waitUntil { price.text.toString() == "179,-" }
        assertEquals("Nattoget til Bodø", activity.findViewById<TextView>(R.id.details_title_text).text.toString())
        val table = activity.findViewById<TableLayout>(R.id.details_toggelable_field)
        // Each row is read as a label cell and a value cell and keyed by the label text, colon
        // included. A changed label makes the lookup null and the assertion fails.
        val rows = (0 until table.childCount).map { table.getChildAt(it) as TableRow }
            .associate { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }
        assertEquals("Nordlandsbanen Forlag", rows["Forlag:"])
        assertEquals("9788203000041", rows["ISBN:"])
        assertTrue(activity.findViewById<TextView>(R.id.details_description_text).text.contains("Sara Nilsen"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_one_click_buy).visibility)
    }

    @Test
    fun anOwnedAudiobookGetsItsTabsAndGoesToTheTimePicked() {
        // The metadata request runs through offMain on a worker thread. !! fails the test when the
        // server knows no entry for the ISBN.
        val entry = offMain { app.serverAccess.getMetadataForISBN(app, "9788203000058") }!!
        // The owned layout checked below (button bar and open button shown, buy hidden) is reached
        // with knownToExistInBooksTable set. currentPageAsDouble 75.0 is the position the go-to
        // action later returns.
        val activity = open(BookRecord.fromJson(entry).apply { knownToExistInBooksTable = true; currentPageAsDouble = 75.0 })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bookDetails_buttonBar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_open).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_one_click_buy).visibility)

        activity.findViewById<View>(R.id.bookDetails_tocButton).performClick()
        // touchables collects the clickable views under the TOC placeholder. The go-to button is
        // picked by its label, so a renamed string resource breaks the lookup.
        val goTo = activity.findViewById<ViewGroup>(R.id.tocFragmentPlaceHolder).touchables
            .first { it is Button && it.text == activity.getString(R.string.action_go_to) }
        goTo.performClick()

        assertTrue(activity.isFinishing)
        // The position comes back as the string extra "Location", with 75.0 written as "75".
        assertEquals("75", shadowOf(activity).resultIntent.getStringExtra("Location"))
    }

    @Test
    fun theSampleIsDownloadedAndOpenedInTheLibrary() {
        val entry = offMain { app.serverAccess.getMetadataForISBN(app, "9788203000041") }!!
        val activity = open(BookRecord.fromJson(entry))

        activity.findViewById<View>(R.id.details_download_sample).performClick()

        // peekNextStartedActivity leaves the queued intent in place, so nextStartedActivity on the
        // next line still returns it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderMainActivity::class.java.name, started.component!!.className)
        val sample = File(started.getStringExtra(BookDetailsActivity.NEWLY_DOWNLOADED_RECOMMENDATION)!!)
        // The sample is recognised by the isSample element in the downloaded file's text.
        assertTrue(sample.readText().contains("<isSample>true</isSample>"))
        assertTrue(activity.isFinishing)
    }
}
