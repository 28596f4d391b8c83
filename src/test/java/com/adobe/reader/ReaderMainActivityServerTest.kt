/*
 * Runs the library against a BookService started for each test. The @Before step starts the
 * service on a free port, points the app at it and signs in on a worker thread; @After stops the
 * service. One test lets the user feed fill the Books table and then checks the audiobook's format
 * and the recommendations timestamp. The other searches the store and follows the menu to the
 * archive.
 */
package com.adobe.reader

import android.os.Environment
import androidx.recyclerview.widget.RecyclerView
import bookservice.BookService
import com.adobe.reader.InTheReader.waitFor
import com.peldevo.provider.DLReaderDataCommon
import kotlin.concurrent.thread
import no.quarivik.ebok.ArchiveActivity
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.TestHost
import no.quarivik.ebok.bookshelves.SearchResultsAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderMainActivityServerTest {
    private lateinit var service: BookService
    private val app get() = RuntimeEnvironment.getApplication() as ArkLeserApplication

    @Before
    fun logIn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Port 0 lets the system choose a free port, so the URL is built from service.port.
        service = BookService.start(0)
        TestHost.pointAppAt("http://127.0.0.1:" + service.port)
        // The sign-in runs on its own thread and is joined, so it has finished before any test
        // body starts.
        thread { app.serverAccess.loginAndGetActivationToken("ola@example.com", "hemmelig1", app) }.join()
    }

    @After
    fun stop() = service.stop()

    /** The user's feed brings the owned books into the library (e-books and the audiobook) and the recommendation shelves. */
    @Test
    fun libraryFetchesTheUsersBooksAndRecommendations() {
        ReaderMainActivity.loadUserFeedOnResume = true
        val activity = Robolectric.buildActivity(ReaderMainActivity::class.java).setup().get()

        // Polls the Books table until all three owned titles are there, whatever their order.
        waitFor { titles().takeIf { it.containsAll(listOf("Havet ved Lindesnes", "Fjellvandreren", "Stemmer fra nordlys")) } }
        assertTrue(formatOf("Stemmer fra nordlys").startsWith("audio/"))
        // The stored timestamp stays 0 until recommendations have been fetched once.
        assertTrue(app.getSharedPreferences("viewerPreferences", 0).getLong("recommendations_last_updated_temp_field", 0) > 0)
        assertTrue(activity.isUpdateLastReadSucceeded)
    }

    /** A store search lists the matching products; the menu reaches the archive. */
    @Test
    fun storeSearchListsTheMatchingBooks() {
        val activity = Robolectric.buildActivity(ReaderMainActivity::class.java).setup().get()
        activity.performArkSearch("Nattoget")

        val results = activity.findViewById<RecyclerView>(R.id.reader_main_search_results).adapter as SearchResultsAdapter
        // The results load asynchronously; the wait lasts until at least one item is in the
        // adapter.
        waitFor { results.itemCount.takeIf { it > 0 } }
        assertEquals("Nattoget til Bodø", results.getItemAt(0).title)
        assertTrue(activity.isVisible(ReaderMainActivity.ViewType.SEARCH_VIEW))

        // Back leaves the search view before the menu item is clicked.
        activity.onBackPressed()
        shadowOf(activity).clickMenuItem(R.id.reader_main_menu_archive)
        // nextStartedActivity returns the intent of the screen the menu started.
        assertEquals(ArchiveActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Keeps only the title half of each row.
     */
    private fun titles(): List<String> = query("dc_title").map { it.first }

    /**
     * Throws NoSuchElementException when no row has this title.
     */
    private fun formatOf(title: String) = query("dc_format").first { it.first == title }.second

    /**
     * Reads (title, column) pairs from every Books row; a null cursor gives an empty list.
     */
    private fun query(column: String): List<Pair<String, String>> {
        val rows = mutableListOf<Pair<String, String>>()
        app.contentResolver.query(DLReaderDataCommon.Books.getContentURI(app), arrayOf("dc_title", column), null, null, null)
            ?.use { while (it.moveToNext()) rows.add(it.getString(0) to it.getString(1)) }
        return rows
    }
}
