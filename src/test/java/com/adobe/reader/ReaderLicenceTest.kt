/*
 * Prepares two books in the documents folder: an ACSM fulfilment file, and an EPUB copied entry by
 * entry from a generated plain one with a rights entry added. It then starts the library and taps
 * each book's row in turn. For both books it expects the cannot-open alert, no reader view and no
 * reader object.
 */
package com.adobe.reader

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.adobe.reader.InTheReader.waitFor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import no.quarivik.ebok.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReaderLicenceTest {

    /** A book that needs a DRM licence (an ACSM licence file, an EPUB with rights) is refused by the SDK: the error shows, no reader opens. */
    @Test
    fun booksWhoseLicenceIsRefusedShowTheErrorAndDoNotOpen() {
        // mkdirs creates the documents folder if it does not exist yet, before any file is written
        // into it.
        val folder = File(ReaderApp.getDocumentsDirectory()).apply { mkdirs() }
        File(folder, "laan.acsm").writeText("""<fulfillmentToken fulfillmentType="loan" xmlns="http://ns.adobe.com/adept"><resourceItemInfo><metadata><dc:title xmlns:dc="http://purl.org/dc/elements/1.1/">Laan</dc:title></metadata></resourceItemInfo></fulfillmentToken>""")
        val plain = File(folder, "plain.epub")
        InTheReader.writeEpub(plain, "Med rettigheter", listOf("<p>Kopibeskyttet tekst.</p>"))
        // Copies every entry of the plain EPUB into drm.epub, then adds META-INF/rights.xml as one
        // more entry.
        ZipOutputStream(File(folder, "drm.epub").outputStream()).use { out ->
            ZipFile(plain).use { zip -> zip.entries().toList().forEach { out.putNextEntry(ZipEntry(it.name)); zip.getInputStream(it).copyTo(out) } }
            out.putNextEntry(ZipEntry("META-INF/rights.xml")); out.write("<rights xmlns=\"http://ns.adobe.com/adept\"/>".toByteArray())
        }
        // The plain copy carries the same title, so it is deleted to leave only the book with
        // rights in the library.
        plain.delete()
        val activity = Robolectric.buildActivity(ReaderMainActivity::class.java).setup().get()

        // The ACSM row is looked up by its file name, the EPUB by the title in its package.
        for (title in listOf("laan.acsm", "Med rettigheter")) {
            var row: View = waitFor { InTheReader.findView(activity.window.decorView) { it is TextView && it.text.toString() == title } }
            // The click goes to the item view that is a direct child of the RecyclerView, not to
            // the TextView inside it.
            while (row.parent !is RecyclerView) row = row.parent as View
            row.performClick()
            val error = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
            assertEquals(activity.getString(R.string.mainact_cannot_open_book), shadowOf(error).message.toString())
            // The next round's wait needs a showing dialog, so dismissing this one keeps it from
            // being matched again.
            error.dismiss()
            assertFalse(activity.isVisible(ReaderMainActivity.ViewType.READER_VIEW))
            assertEquals(null, ReaderApp.getReader())
        }
    }
}
