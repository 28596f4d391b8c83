/*
 * Tests LibraryDatabaseRoutines under Robolectric with ReaderApp as the application. One test
 * parses a NACSM document and checks which of its URLs each getter picks, and the file name made
 * for the download. The other test writes a real EPUB file and a Books row for it. It then finds
 * the book by its ark id, first through the file name and then through a linked BookParams row,
 * and sets its download status through the file path.
 */
package no.quarivik.ebok.util

import android.content.ContentValues
import com.adobe.reader.ReaderApp
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderApp::class)
class LibraryDatabaseRoutinesTest {

    @Test
    fun audiobookNacsmGivesTheFileToDownloadAndItsName() {
        // The document offers a zip, an MP3 and an m3u8 URL, with audio/m3u as the preferred
        // format.
        val details = LibraryDatabaseRoutines.parseNACSMinput(StringReader("""<?xml version="1.0" encoding="UTF-8"?>
            <nacsm version="1">
              <operatorURL>http://127.0.0.1/</operatorURL>
              <identifier>b7</identifier>
              <isSample>true</isSample>
              <expiration>2030-01-01T00:00:00Z</expiration>
              <preferredFormat>audio/m3u</preferredFormat>
              <format302ZipUrl>http://127.0.0.1/files/b7-sample.zip</format302ZipUrl>
              <format303Mp3Url>http://127.0.0.1/files/b7-sample.mp3</format303Mp3Url>
              <format402StreamUrl>http://127.0.0.1/files/b7-sample.m3u8</format402StreamUrl>
            </nacsm>"""))
        assertTrue(details.isSample)
        assertEquals("2030-01-01T00:00:00Z", details.expirationString)
        assertEquals("http://127.0.0.1/files/b7-sample.m3u8", details.getDocumentUrlFormatAgnostic())
        assertEquals("http://127.0.0.1/files/b7-sample.mp3", details.getDocumentUrlNotStreaming())
        // The name is the identifier b7 plus the MP3 URL's ending, not the URL's own b7-sample
        // file name.
        assertEquals("b7.mp3", details.createFilename(details.getDocumentUrlNotStreaming()))
    }

    @Test
    fun feedBookIsFoundByItsArkIdAndGetsItsDownloadStatus() {
        val context = RuntimeEnvironment.getApplication()
        // mkdirs lets writeText succeed when the folder is absent.
        File(ReaderApp.getDocumentsDirectory()).mkdirs()
        File(ReaderApp.getDocumentsDirectory(), "b7.epub").writeText("epub")
        val bookUri = context.contentResolver.insert(DLReaderDataCommon.Books.getContentURI(context), ContentValues().apply {
            put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE)
            put("file_name", "b7.epub")
            put("dc_title", "Tittel")
            put("has_drm", 0)
        })!!
        val bookId = LibraryDatabaseRoutines.extractRefId(bookUri)

        // Before the feed links a book_params row, the file name "<ark id>.<ending>" finds the book.
        assertEquals(bookId, LibraryDatabaseRoutines.getBookIdFromArkId(context, "b7"))
        // Gives -1 when no book matches the ark id.
        assertEquals(-1L, LibraryDatabaseRoutines.getBookIdFromArkId(context, "b8"))

        context.contentResolver.insert(DLReaderDataCommon.BookParams.getContentURI(context), ContentValues().apply {
            put("ark_book_id", "b7")
            put("fk_books_id", bookId)
        })
        assertEquals("b7", LibraryDatabaseRoutines.getArkIdFromBookId(context, bookId.toString()))
        // The status is set by the full file path, then read back from the book_params row found
        // by ark id.
        LibraryDatabaseRoutines.setDownloadStatus(ReaderApp.getDocumentsDirectory() + "/b7.epub", 1, context)
        val params = LibraryDatabaseRoutines.uriToContentValues(context.contentResolver,
                LibraryDatabaseRoutines.getBookParamsUriFromArkId(context, "b7"))
        assertEquals(1, params.getAsInteger("is_downloading"))
    }
}
