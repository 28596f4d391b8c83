/*
 * Plays an audiobook streamed from the fixture's server and checks that losing the network shows a
 * snackbar. The fixture starts the server and logs in. The stream URL is read out of the book's
 * downloaded file, and the player opened on that URL is started before the network drops.
 * AudiobookFixture.tearDown runs after each test.
 */
package no.quarivik.ebok

import android.net.ConnectivityManager
import android.net.Uri
import android.widget.TextView
import com.adobe.reader.ReaderApp
import com.google.android.exoplayer2.ui.PlayerView
import no.quarivik.ebok.AudiobookFixture.app
import no.quarivik.ebok.AudiobookFixture.runFor
import no.quarivik.ebok.AudiobookFixture.waitUntil
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListenToStreamTest {

    @After
    fun tearDown() = AudiobookFixture.tearDown()

    @Test
    fun streamedAudiobookPlaysAndALostNetworkIsShown() {
        AudiobookFixture.startServerAndLogIn()
        AudiobookFixture.addMp3Decoder()
        val book = AudiobookFixture.addBook("${AudiobookFixture.ARK_ID}.nacsm", "/files/${AudiobookFixture.ARK_ID}.nacsm", "audio/m3u")
        // The stream URL is parsed out of the book file as stored under the reader's documents
        // directory.
        val stream = LibraryDatabaseRoutines.parseNACSMinput(File(ReaderApp.getDocumentsDirectory(), book.fileName).path).getDocumentUrlFormatAgnostic()
        val activity = AudiobookFixture.openPlayer(book, Uri.parse(stream))
        activity.findViewById<android.view.View>(R.id.exo_play).performClick()
        val player = activity.findViewById<PlayerView>(R.id.player).player!!
        // Waits for progress past one second, so the network loss reaches a player that is already
        // playing.
        waitUntil { player.isPlaying && player.currentPosition > 1000 }

        // The service watches the network from its start (launchOnCreate).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Every callback in the shadow's list is told the active network was lost; activeNetwork
        // must be non-null here or the test fails with a NullPointerException.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        runFor(200)
        assertEquals(app.getString(R.string.no_network_access),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
