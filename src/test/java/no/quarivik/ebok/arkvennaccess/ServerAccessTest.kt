/*
 * Exercises the app's ServerAccess calls against a local BookService after logging in as the
 * seeded user, running each call off the main thread through offMain. One test stores a reading
 * position and reads it back. Another sends a bookmark and fetches it back into the bookmarks
 * table. A third turns the OPDS feed into library rows and files. bookInLibrary seeds book E1 as a
 * file plus its books and book_params rows.
 */
package no.quarivik.ebok.arkvennaccess

import android.content.ContentValues
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import no.quarivik.ebok.AnnotationsUtility
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own calls to the book service, against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerAccessTest : OnTheBookService() {
    private val server get() = app.serverAccess

    @Test
    fun positionStoredIsReadBackAndABookWithoutOneHasNone() {
        logIn()
        // getLastReadPosition must return a position equal to this one, while E1, which has none
        // stored, gives null.
        val position = BookPosition(E2, "epubcfi(/6/8!/4/2/1:0)", 42, 12.0, 30, 1_700_000_000_000)
        assertTrue(offMain { server.setLastReadPosition(E2, position, listOf("openBook"), "9788203000027", app) })
        assertEquals(position, offMain { server.getLastReadPosition(E2, app) })
        assertNull(offMain { server.getLastReadPosition(E1, app) })
    }

    @Test
    fun bookmarkSentToTheServerComesBackIntoTheLibrary() {
        logIn()
        val bookId = bookInLibrary(sample = false)
        app.contentResolver.insert(bookmarks, ContentValues().apply {
            put("bookmark_type", "bookmark"); put("book_id", bookId); put("uid", "bm-1"); put("note", "Fyret")
            put("start_location", "epubcfi(/6/4!/4/2/1:0)"); put("page_number", 3); put("date_last_modified", 1_700_000_000_000)
        })

        assertTrue(offMain { server.sendAnnotationForBook(AnnotationsUtility.generateAnnotationJSONForBookmarkUid("bm-1", app), app) })
        // The local row is deleted before the fetch, so the bm-1 row found afterwards is the one
        // the fetch wrote.
        app.contentResolver.delete(bookmarks, "uid=?", arrayOf("bm-1"))
        assertTrue(offMain { server.fetchAnnotationsForBook(E1, app) })

        app.contentResolver.query(bookmarks, arrayOf("book_id", "start_location", "note", "page_number"), "uid=?", arrayOf("bm-1"), null)!!.use {
            assertTrue(it.moveToFirst())
            // The fetched bookmark must be tied to the same local book id and keep its location
            // and note; page_number is compared as a double.
            assertEquals(listOf(bookId.toString(), "epubcfi(/6/4!/4/2/1:0)", "Fyret"), (0..2).map(it::getString))
            assertEquals(3.0, it.getDouble(3), 0.0)
        }
    }

    @Test
    fun feedBooksAreDownloadedAndABoughtSampleReplacedByTheBook() {
        logIn()
        // E1 is seeded as a sample, so the feed processing has to replace it with the bought book.
        bookInLibrary(sample = true)

        val feed = offMain { server.getUserFeed(app, "opds") }!!
        offMain { OpdsHandler(app, server).processOpdsFeed(JSONObject(feed).getJSONArray("opds")) }

        val stored = mutableMapOf<String, String>()
        app.contentResolver.query(params, arrayOf("ark_book_id", "is_ark_book", "is_sample"), null, null, null)!!.use {
            // Each row maps ark_book_id to is_ark_book and is_sample joined as text, so "10" means
            // an ark book that is not a sample.
            while (it.moveToNext()) stored[it.getString(0)] = it.getString(1) + it.getString(2)
        }
        assertEquals(mapOf(E1 to "10", E2 to "10", A1 to "10"), stored)   // not the archived book
        // The replacing epub must start with PK, the zip header, where the seeded sample held
        // plain text; A1 is stored as its .nacsm file.
        assertTrue(File(StorageUtil().getBookStorageFolder(), "$E1.epub").readText().startsWith("PK"))
        assertTrue(File(StorageUtil().getBookStorageFolder(), "$A1.nacsm").exists())
    }

    /** Book E1 in the library as the library keeps it: its file, its books row and its book_params row. */
    private fun bookInLibrary(sample: Boolean): Long {
        File(StorageUtil().getBookStorageFolder(), "$E1.epub").writeText(if (sample) "utdrag" else "epub")
        // The id taken from the inserted books row's URI links the book_params row through
        // fk_books_id.
        val bookId = LibraryDatabaseRoutines.extractRefId(app.contentResolver.insert(DLReaderDataCommon.Books.getContentURI(app),
                ContentValues().apply { put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE); put("file_name", "$E1.epub") })!!)
        app.contentResolver.insert(params, ContentValues().apply {
            put("ark_book_id", E1); put("fk_books_id", bookId); put("is_sample", if (sample) 1 else 0)
        })
        return bookId
    }

    private val bookmarks get() = DLReaderDataCommon.Bookmarks.getContentURI(app)
    private val params get() = DLReaderDataCommon.BookParams.getContentURI(app)

    companion object {
        const val E1 = "5e1f0c2a-0000-4000-8000-000000000001"
        const val E2 = "5e1f0c2a-0000-4000-8000-000000000002"
        const val A1 = "5e1f0c2a-0000-4000-8000-000000000005"
    }
}
