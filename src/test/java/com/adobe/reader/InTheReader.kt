package com.adobe.reader

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.adobe.reader.reader.ReaderBase
import com.adobe.reader.rmsdk.RMSDK_API
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import no.quarivik.ebok.R
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** For the reader tests: a book of the library opened as the user opens it, and the reader's bar. */
object InTheReader {

    /** Taps the book's row in the library and waits for its first page in the reader view. */
    fun open(activity: ReaderMainActivity, title: String): ReaderBase {
        var row: View = waitFor { findView(activity.window.decorView) { it is TextView && it.text.toString() == title } }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        waitFor { activity.isVisible(ReaderMainActivity.ViewType.READER_VIEW).takeIf { it } }
        return waitFor { ReaderApp.getReader()?.takeIf { it.isLoaded } }
    }

    /** Searches the book from the bar's search popup; returns its result list once the search is over. */
    fun search(activity: ReaderMainActivity, text: String): ListView {
        val label = activity.getString(R.string.reader_layer_search)
        findView(activity.window.decorView) { it.contentDescription == label }!!.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as LinearLayout
        val query = popup.getChildAt(0) as EditText
        query.setText(text)
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        sdkDone()
        return popup.getChildAt(1) as ListView
    }

    /**
     * Waits until the SDK's thread has done what was given to it so far, then (unless [thenIdle]
     * is false) runs what it posted to the main thread.
     */
    fun sdkDone(thenIdle: Boolean = true) {
        val done = CountDownLatch(1)
        RMSDK_API.getExecutor().execute { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        if (thenIdle) shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until the reading positions reported so far are stored and sent: the app writes them
     * on one thread for all its activities, so a late one would reach the next test's library.
     */
    fun positionsStored() {
        val writer = ReaderMainActivity::class.java.getDeclaredField("PROGRESS_WRITER").apply { isAccessible = true }
        (writer.get(null) as ExecutorService).submit {}.get(20, TimeUnit.SECONDS)
    }

    /** Lets the main looper run until what gives non-null, for at most the seconds given. */
    fun <T> waitFor(seconds: Int = 20, what: () -> T?): T {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun findViews(view: View, match: (View) -> Boolean): List<View> =
        (if (match(view)) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { findViews(view.getChildAt(it), match) } else emptyList())

    fun findView(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** An EPUB 2 with one spine document per chapter text. */
    fun writeEpub(file: File, title: String, chapters: List<String>) {
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            val items = chapters.indices.joinToString("") { """<item id="c$it" href="c$it.xhtml" media-type="application/xhtml+xml"/>""" }
            val refs = chapters.indices.joinToString("") { """<itemref idref="c$it"/>""" }
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">urn:uuid:$title</dc:identifier><dc:title>$title</dc:title><dc:creator>Kari Nordmann</dc:creator></metadata><manifest>$items</manifest><spine>$refs</spine></package>""")
            chapters.forEachIndexed { i, text ->
                put("OEBPS/c$i.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><body><h1>Kapittel ${i + 1}</h1>$text</body></html>""")
            }
        }
    }
}
