/*
 * Writes a one-chapter EPUB into the documents folder, starts the main activity, and follows the
 * book from its library row to the reader view. bookValue reads the Books provider to check the
 * parsed metadata and that a page turn stores a last-read location. Back then returns to the
 * library. Waits here use a 10-second limit instead of the shared helper's 20.
 */
package com.adobe.reader

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderMainActivityTest {

    /** An EPUB put into the book folder shows in the library; tapped, it opens in the reader view and its position is kept. */
    @Test
    fun bookInTheBookFolderShowsInTheLibraryAndOpensInTheReaderView() {
        // mkdirs creates the documents folder if it does not exist yet, before the EPUB is written
        // into it.
        val folder = File(ReaderApp.getDocumentsDirectory()).apply { mkdirs() }
        writeEpub(File(folder, "9788200000017.epub"), "Fyrlykta", "Kari Nordmann", "9788200000017")

        val activity = Robolectric.buildActivity(ReaderMainActivity::class.java).setup().get()
        val title = waitFor { findText(activity.window.decorView, "Fyrlykta") }
        // The package holds urn:isbn:9788200000017, so this expects the stored identifier without
        // the urn:isbn: prefix.
        assertEquals("9788200000017", bookValue("dc_identifier"))
        assertEquals("Kari Nordmann", bookValue("dc_creator"))

        var row: View = title
        // Climbs from the title to the item view that is a direct child of the RecyclerView, and
        // clicks that.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        waitFor { activity.isVisible(ReaderMainActivity.ViewType.READER_VIEW).takeIf { it } }

        // The page turn moves the reading position, and the next wait expects it in the Books row.
        ReaderApp.getReader().readerNavigation.nextPage()
        // An empty string counts as not stored yet, like null.
        waitFor { bookValue("location_last_read")?.takeIf { it.isNotEmpty() } }

        activity.onBackPressed()
        assertTrue(activity.isVisible(ReaderMainActivity.ViewType.LIBRARY_VIEW))
    }

    /**
     * Reads the column from the first Books row, which is enough here because the library holds
     * only this book; returns null for no row or a null cursor.
     */
    private fun bookValue(column: String): String? {
        val context = RuntimeEnvironment.getApplication()
        context.contentResolver.query(DLReaderDataCommon.Books.getContentURI(context), arrayOf(column), null, null, null)
            ?.use { if (it.moveToFirst()) return it.getString(0) }
        return null
    }

    /**
     * With 10 seconds the shared loop makes 10 × 20 = 200 polls, each 50 ms apart.
     */
    private fun <T> waitFor(what: () -> T?): T = InTheReader.waitFor(10, what)

    private fun findText(view: View, text: String): TextView? =
        InTheReader.findView(view) { it is TextView && it.text.toString() == text } as TextView?

    private fun writeEpub(file: File, title: String, author: String, isbn: String) {
        // Builds an EPUB 2 with one chapter; the mimetype entry comes first.
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">urn:isbn:$isbn</dc:identifier><dc:title>$title</dc:title><dc:creator>$author</dc:creator></metadata><manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""")
            // The paragraph is repeated 200 times to make the chapter span more than one page,
            // which nextPage needs.
            put("OEBPS/c1.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><body><h1>Kapittel 1</h1>""" +
                    "<p>Lyset fra fyret feide over havet hvert sjette sekund.</p>".repeat(200) + "</body></html>")
        }
    }
}
