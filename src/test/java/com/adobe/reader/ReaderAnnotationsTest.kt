/*
 * Drives one end-to-end Robolectric scenario over a single book from the user's feed. After the
 * inherited logIn, it waits for the book to be downloaded and catalogued, opens it, and gets a
 * word's on-screen centre from the SDK's active search highlight. The touch, longPress and tap
 * helpers then select that word, drag the selection's end handle, and pick items from the
 * selection's action mode. Between steps the test waits on the SDK executor, the main looper and
 * the app's cached thread pool. The bookmark table and the server are checked after every change,
 * and deleting all local bookmarks stands for a fresh start.
 */
package com.adobe.reader

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.TextView
import com.adobe.reader.InTheReader.waitFor
import com.adobe.reader.TextSelector.TextGrabberView
import com.adobe.reader.reader.ui.RMSDKPageLayout
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam
import com.adobe.reader.rmsdk.RMSDK_API
import com.adobe.reader.rmsdk.Types
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs under the nb resource qualifier and with native graphics, so the rendered page bitmap has
 * real pixels for isYellowAround to sample.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "nb")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderAnnotationsTest : OnTheBookService() {
    /**
     * The id is also the stem of the downloaded file name ("$book.epub") and the key passed to
     * fetchAnnotationsForBook.
     */
    private val book = "5e1f0c2a-0000-4000-8000-000000000001" // Havet ved Lindesnes, owned by Ola

    /**
     * A long press on a word of a book from the user's feed selects it: the dictionary shows the
     * server's entry; extended by its end handle and highlighted with a note it goes to the server
     * and comes back after a fresh start, painted in the highlight colour; a tap on it edits its
     * note or removes it, also on the server.
     */
    @Test
    fun selectedWordIsLookedUpHighlightedWithANoteSyncedAndRemoved() {
        logIn()
        // The flag is static and read on resume, so it must be set before setup() runs the
        // activity's first resume; that feed load is what brings the book.
        ReaderMainActivity.loadUserFeedOnResume = true
        val activity = Robolectric.buildActivity(ReaderMainActivity::class.java).setup().get()
        // Waits for both the EPUB on disk and its Books row, because InTheReader.open needs the
        // row shown in the library and the reader needs the file.
        waitFor { File(ReaderApp.getDocumentsDirectory(), "$book.epub").takeIf { it.isFile && bookRowExists() } }
        var reader = InTheReader.open(activity, "Havet ved Lindesnes")
        val results = InTheReader.search(activity, "kaffe")
        // Choosing the first search result makes the SDK mark the hit as the active highlight,
        // which wordOfActiveHighlight polls for.
        results.performItemClick(results.adapter.getView(0, null, results), 0, 0)
        val word = waitFor { wordOfActiveHighlight() }

        // The selection is made on the SDK thread; longPress ends with sdkDone, so the action mode
        // exists before actionItem looks for it.
        longPress(word.first, word.second)
        actionItem(activity, R.string.reader_layer_dictionary)
        val entry = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals("kaffe (substantiv, hankjønn)\ndrikk laget av brente og malte kaffebønner", shadowOf(entry).message)
        entry.dismiss()

        longPress(word.first, word.second)
        // Index 1 of the grabber views, found depth-first with parents before children, is taken
        // as the end handle.
        val endHandle = InTheReader.findViews(reader.contentView as View) { it is TextGrabberView }[1]
        val handle = Rect().also { endHandle.getHitRect(it) }
        // One downTime is shared by the three events so they form a single gesture; the 80 px move
        // to the right along the same line drags the end past the word.
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, handle.exactCenterX(), handle.exactCenterY(), down)
        touch(MotionEvent.ACTION_MOVE, handle.exactCenterX() + 80, handle.exactCenterY(), down)
        touch(MotionEvent.ACTION_UP, handle.exactCenterX() + 80, handle.exactCenterY(), down)
        // The handle move is applied on the SDK thread, so selectedText would still return the old
        // selection without this wait.
        InTheReader.sdkDone()
        // Whitespace runs are collapsed so that a line break inside the selection compares like a
        // single space with the editor's label.
        val selected = reader.selectedText().replace(Regex("\\s+"), " ").trim()
        assertTrue(selected, selected.startsWith("kaffe") && selected.length > "kaffe".length)
        actionItem(activity, R.string.note)
        // The dialog is taken only once its label shows exactly the selected text, so a stale or
        // half-filled editor is not used.
        val editor = waitFor { activity.supportFragmentManager.findFragmentByTag("edit_bookmark_dialog")?.view
            ?.takeIf { it.findViewById<TextView>(R.id.lbl_highlighted_text).text.toString() == selected } }
        editor.findViewById<EditText>(R.id.txt_highlight_note_text).setText("Tobias koker kaffe")
        editor.findViewById<View>(R.id.save_btn).performClick()
        // Saving updates the reader's record at once; the upload runs later, which is why the next
        // line waits for the pool.
        assertEquals("Tobias koker kaffe", reader.record.bookmarks.single().noteText)
        // Waits until the cached thread pool has nothing running or queued and the Bookmarks row
        // holds the note.
        waitFor { poolIdle().takeIf { it && noteInLibrary() == "Tobias koker kaffe" } }

        // A fresh start of the library on this device: the highlight and note come from the server.
        shadowOf(activity).clickMenuItem(R.id.reader_main_menu_close_book)
        // Deletes every bookmark row, so the highlight seen after reopening can only have come
        // back from the server.
        app.contentResolver.delete(DLReaderDataCommon.Bookmarks.getContentURI(app), null, null)
        reader = InTheReader.open(activity, "Havet ved Lindesnes")
        // singleOrNull keeps polling while the record holds zero bookmarks, and also while it
        // holds duplicates.
        val restored = waitFor { reader.record.bookmarks.singleOrNull() }
        assertEquals(selected, restored.highlightedText)
        assertEquals("Tobias koker kaffe", restored.noteText)
        assertEquals(1, reader.annotationCount)
        waitFor { reader.bitmap?.takeIf { isYellowAround(it, word) } }

        tap(word.first, word.second)
        // getLatestAlertDialog keeps returning the last dialog, so the dictionary entry is
        // excluded explicitly.
        val touched = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it != entry } }
        touched.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val again = waitFor { activity.supportFragmentManager.findFragmentByTag("edit_bookmark_dialog")?.view
            ?.findViewById<EditText>(R.id.txt_highlight_note_text)?.takeIf { it.text.toString() == "Tobias koker kaffe" } }
        again.setText("Tobias koker mer kaffe")
        (again.rootView.findViewById<View>(R.id.save_btn)).performClick()
        // The bookmark object fetched before is read again, so the edit is expected to change that
        // object in place.
        assertEquals("Tobias koker mer kaffe", restored.noteText)

        tap(word.first, word.second)
        // Excludes the previous tap's dialog for the same reason as above.
        val touchedAgain = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it != touched } }
        touchedAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { poolIdle().takeIf { it && noteInLibrary() == null } }
        assertEquals(0, reader.annotationCount)
        // A fresh fetch from the server must leave the table empty, which shows that the removal
        // reached the server too.
        offMain { app.serverAccess.fetchAnnotationsForBook(book, app) }
        assertEquals(null, noteInLibrary())

        // Nothing of this book's reading may reach the next test's server.
        shadowOf(activity).clickMenuItem(R.id.reader_main_menu_close_book)
        // Closing the book queues work on the SDK thread and the pool; both are drained before the
        // test ends.
        InTheReader.sdkDone()
        waitFor { poolIdle().takeIf { it } }
    }

    /**
     * True when at least one Books row has this file name; the cursor is closed by use.
     */
    private fun bookRowExists() = app.contentResolver.query(DLReaderDataCommon.Books.getContentURI(app), arrayOf("_id"),
        "file_name=?", arrayOf("$book.epub"), null)!!.use { it.count > 0 }

    /**
     * Returns null when the table has no row and the note of the first row otherwise; a null note
     * becomes "".
     */
    private fun noteInLibrary(): String? = app.contentResolver.query(DLReaderDataCommon.Bookmarks.getContentURI(app), arrayOf("note"),
        null, null, null)!!.use { if (it.moveToFirst()) it.getString(0) ?: "" else null }

    /** The highlight shows in the theme's highlight colour (yellow) over the word. */
    private fun isYellowAround(page: Bitmap, word: Pair<Float, Float>) = (-20..20).any { dx ->
        page.getPixel(word.first.toInt() + dx, word.second.toInt()).let { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) < 80 }
    }

    /**
     * Both checks are needed: a task can be queued but not yet started, or running while the queue
     * is empty.
     */
    private fun poolIdle() = (ArkLeserApplication.cachedThreadPool as ThreadPoolExecutor).let { it.activeCount == 0 && it.queue.isEmpty() }

    /** The middle of the word the search result marked on the page. */
    private fun wordOfActiveHighlight(): Pair<Float, Float>? {
        // Returns null whenever the highlight or its box is not there yet, so waitFor keeps
        // polling.
        val reader = ReaderApp.getReader()
        val start = RMSDKWrapperCallbackParam()
        val end = RMSDKWrapperCallbackParam()
        // Only the first active highlight, index 0, is read.
        if (RMSDK_API.reader_getHighlightCount(reader.nativeReaderHandle, Types.HIGHLIGHT_TYPE.HT_ACTIVE.numVal) == 0) return null
        RMSDK_API.reader_getHighlightRange(reader.nativeReaderHandle, Types.HIGHLIGHT_TYPE.HT_ACTIVE.numVal, 0, start, end)
        val box = Types.BoxRect()
        if (!reader.getRangeBox(start.longVal, end.longVal, box)) return null
        // The centre of the range's box; a box from x 100 to 140 and y 200 to 220 gives (120, 210)
        // in page coordinates.
        return ((box.xMin + box.xMax) / 2).toFloat() to ((box.yMin + box.yMax) / 2).toFloat()
    }

    /**
     * Sends one touch event to the reader's content view at page coordinates x and y.
     */
    private fun touch(action: Int, x: Float, y: Float, downTime: Long): Boolean {
        val page = ReaderApp.getReader().contentView as View
        val onScreen = IntArray(2).also { page.getLocationOnScreen(it) }
        // The event is created at screen position (page offset plus x, y). With the page at (0,
        // 96) and a point at (120, 210), that is (120, 306).
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + onScreen[0], y + onScreen[1], 0)
        // offsetLocation shifts getX/getY back to (120, 210) in page coordinates, while the raw
        // coordinates keep the screen position.
        event.offsetLocation(-onScreen[0].toFloat(), -onScreen[1].toFloat())
        return page.dispatchTouchEvent(event)
    }

    private fun longPress(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, down)
        // Holding longer than the long-press timeout, with 200 ms to spare, lets the posted
        // long-press callback fire before the up event.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        touch(MotionEvent.ACTION_UP, x, y, down)
        InTheReader.sdkDone()
    }

    private fun tap(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, down)
        touch(MotionEvent.ACTION_UP, x, y, down)
        // Idling past the double-tap timeout lets a gesture detector confirm the single tap before
        // the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100L))
    }

    /** Chooses the item of the selection's action mode. */
    private fun actionItem(activity: ReaderMainActivity, title: Int) {
        // Reads the layout's private mActionMode by reflection and polls until the selection has
        // started it.
        val layout = InTheReader.findView(activity.window.decorView) { it is RMSDKPageLayout }!!
        val mode = waitFor { RMSDKPageLayout::class.java.getDeclaredField("mActionMode").apply { isAccessible = true }.get(layout) as ActionMode? }
        val menu = mode.menu
        // Matches by the title in the current locale, and throws if no item has that title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(title) }
        menu.performIdentifierAction(item.itemId, 0)
        // Runs whatever the chosen item posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
