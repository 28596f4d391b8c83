/*
 * Follows one bookmark through its life. Toggling it in the player stores it in the local database
 * and then as an annotation on the book service. Opened on its bookmarks tab, the book details
 * screen lists it. Deleting it there empties the database, leaves the server entry without its
 * annotation and finally empties the list. AudiobookFixture supplies the server, the login, the
 * decoder, the book row and the player, and its tearDown closes the player and stops the server
 * after the test.
 */
package no.quarivik.ebok

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.ListView
import com.adobe.reader.ReaderApp
import no.quarivik.ebok.AudiobookFixture.app
import no.quarivik.ebok.AudiobookFixture.waitUntil
import no.quarivik.ebok.fragments.AudiobookBookmarksViewFragment
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudiobookBookmarksTest {

    @After
    fun tearDown() = AudiobookFixture.tearDown()

    @Test
    fun bookmarkAddedWhileListeningIsListedAndDeletedHereAndOnTheServer() {
        AudiobookFixture.startServerAndLogIn()
        AudiobookFixture.addMp3Decoder()
        val book = AudiobookFixture.addBook("${AudiobookFixture.ARK_ID}.mp3", "/files/${AudiobookFixture.ARK_ID}.mp3", "audio/mpeg")
        val player = AudiobookFixture.openPlayer(book, Uri.fromFile(File(ReaderApp.getDocumentsDirectory(), book.fileName)))

        // Clicking through the activity's shadow runs the same menu handler a tap would.
        shadowOf(player).clickMenuItem(R.id.toggle_bookmark)
        waitUntil { LibraryDatabaseRoutines.getBookmarksFromFilename(book.fileName, app).size == 1 }
        // optJSONObject gives null while the server holds no annotations yet. ?. then makes the
        // check false, so the wait keeps polling instead of throwing.
        waitUntil { AudiobookFixture.serverAnnotations().optJSONObject(0)?.has("annotation") == true }

        // The bookmarks tab of the book's details lists it; its context menu deletes it.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putInt("showTocOrDetailsOrBookmarks", 2).commit()
        // The preference is written before the activity is built, so the details screen reads 2
        // when it starts and shows the bookmarks tab. commit stores it synchronously, which apply
        // would not.
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java,
            Intent(app, BookDetailsActivity::class.java).putExtra("book_record", book as Parcelable)).setup().get()
        // single() fails the test if the bookmarks fragment is missing or present more than once.
        val tab = details.supportFragmentManager.fragments.filterIsInstance<AudiobookBookmarksViewFragment>().single()
        assertEquals(1, tab.requireView().findViewById<ListView>(R.id.bookmarksListView).adapter.count)
        tab.deleteBookmark(0)
        waitUntil { LibraryDatabaseRoutines.getBookmarksFromFilename(book.fileName, app).isEmpty() }
        waitUntil { AudiobookFixture.serverAnnotations().getJSONObject(0).has("annotation").not() } // kept as deleted
        // The list reloads on the main thread, from a runnable the deleting thread posts.
        waitUntil { tab.requireView().findViewById<ListView>(R.id.bookmarksListView).adapter.count == 0 }
    }
}
