/*
 * Plays a locally stored MP3 audiobook in ListenActivity. Before each test the setup stores the
 * book, installs a decoder that outputs silence and opens the player; tearDown closes the player.
 * One test plays, skips forward and pauses, then waits for the paused position in whole seconds to
 * reach the database, the server's read position and its event log. The other sets a short
 * inactivity timeout and checks that playback stops once it has passed.
 */
package no.quarivik.ebok

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.adobe.reader.ReaderApp
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import no.quarivik.ebok.AudiobookFixture.app
import no.quarivik.ebok.AudiobookFixture.runFor
import no.quarivik.ebok.AudiobookFixture.waitUntil
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListenActivityTest {

    private lateinit var activity: ListenActivity
    private lateinit var player: Player
    private val bookFile = "${AudiobookFixture.ARK_ID}.mp3"

    @Before
    fun openLocalAudiobook() {
        AudiobookFixture.startServerAndLogIn()
        AudiobookFixture.addMp3Decoder()
        val book = AudiobookFixture.addBook(bookFile, "/files/$bookFile", "audio/mpeg")
        activity = AudiobookFixture.openPlayer(book, Uri.fromFile(File(ReaderApp.getDocumentsDirectory(), bookFile)))
        // !! fails the setup if the PlayerView has no player attached.
        player = activity.findViewById<PlayerView>(R.id.player).player!!
    }

    @After
    fun tearDown() = AudiobookFixture.tearDown()

    private fun click(id: Int) = activity.findViewById<ImageView>(id).performClick()

    @Test
    fun localAudiobookPlaysPausesSeeksAndSavesItsPosition() {
        // openPlayer has already run 500 ms of device time, long enough here for the player to be
        // ready.
        assertEquals(Player.STATE_READY, player.playbackState)
        click(R.id.exo_play)
        // More than 1000 ms of position proves the decoder is feeding frames while playing.
        waitUntil { player.isPlaying && player.currentPosition > 1000 }

        click(R.id.exo_ffwd) // 30 s on
        click(R.id.exo_pause)
        // Integer division drops the milliseconds, for example 31500 ms gives 31. Both the
        // database's current_page and the server's currentPage must equal that value.
        val seconds = player.currentPosition / 1000
        assertTrue(seconds >= 30)
        // The service writes the paused position to the database and the server off the main thread.
        val paramsUri = LibraryDatabaseRoutines.getBookParamsUriFromBookIdRef(app, LibraryDatabaseRoutines.extractRefId(
            LibraryDatabaseRoutines.getBookUriFromFilename(bookFile, app)!!))
        // getAsLong returns null until the row has a value, so the wait compares null with seconds
        // and keeps polling.
        waitUntil { LibraryDatabaseRoutines.uriToContentValues(app.contentResolver, paramsUri).getAsLong("current_page") == seconds }
        waitUntil { AudiobookFixture.offMain { app.serverAccess.getLastReadPosition(AudiobookFixture.ARK_ID, app) }?.currentPage == seconds.toDouble() }
        // The pause event goes with the book's ISBN.
        waitUntil { AudiobookFixture.server.eventsOf("ola@example.com").any { it.optString("isbn") == "9788200000050" && it.getJSONArray("event").optString(0) == "inactivateBook" } }
    }

    @Test
    fun playingStopsAfterTheInactivityTimeout() {
        // The timeout is 2000 ms, and commit stores it before play is clicked. Playback must still
        // be on at 1500 ms and off by 2500 ms.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
            .putInt("current_audiobook_inactivity_timeout", 2000).commit()
        click(R.id.exo_play)
        // runFor advances the main looper 10 ms per step and sleeps 5 ms of real time each step,
        // so 1500 ms is 150 steps.
        runFor(1500)
        assertTrue(player.playWhenReady)
        runFor(1000)
        assertFalse(player.playWhenReady)
    }
}
