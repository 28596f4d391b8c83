/*
 * Drives the download of a streamed audiobook from its player. startDownloadFromPlayer stores a
 * .nacsm licence as the book, opens the player on the licence's stream URL, taps the download
 * button and runs the follower service. completeDownload then acts as the system download manager:
 * it writes the fetched file, sets the request's status and broadcasts ACTION_DOWNLOAD_COMPLETE.
 * DownloadsHost hands that file to readers, directly or through a delaying named pipe. The tests
 * check the book folder, the library rows, the button and the player's media item, and
 * AudiobookFixture.tearDown closes everything after each test.
 */
package no.quarivik.ebok

import android.app.DownloadManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.view.View
import com.adobe.reader.ReaderApp
import com.google.android.exoplayer2.ui.PlayerView
import no.quarivik.ebok.AudiobookFixture.app
import no.quarivik.ebok.AudiobookFixture.waitUntil
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadToFileTest {

    /** The system's download provider: hands out the file a download was written to. */
    class DownloadsHost : ContentProvider() {
        /** How long a big file's data takes to come through; the reader of the file waits for it. */
        var dataAfterMs = 0L
        /**
         * The URI's last segment is the download id, which finds the shadow request and, through
         * it, the destination file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(uri.lastPathSegment!!.toLong())
            val file = File(shadowOf(request).destination.path!!)
            if (dataAfterMs == 0L) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val pipe = File(file.path + ".pipe")
            // mkfifo makes a named pipe, which needs that command on the host. Opening the pipe
            // for reading waits for the writer thread to open its end. Reads then block until the
            // data comes after dataAfterMs, for example 2000 ms in the big-download test.
            ProcessBuilder("mkfifo", pipe.path).start().waitFor()
            // The writer holds its end open while it sleeps, then writes the whole file. Closing
            // the stream gives the reader end of file.
            thread { FileOutputStream(pipe).use { Thread.sleep(dataAfterMs); it.write(file.readBytes()) } }
            return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun onCreate() = true
        /**
         * Only openFile serves data. The other operations answer null or zero rows.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @After
    fun tearDown() = AudiobookFixture.tearDown()

    private val bookFolder get() = ReaderApp.getDocumentsDirectory()

    /** The player of a streamed audiobook ([nacsmPath] of the stand-in), its download started by the user. */
    private fun startDownloadFromPlayer(editNacsm: (String) -> String = { it }): Pair<ListenActivity, Long> {
        AudiobookFixture.startServerAndLogIn()
        AudiobookFixture.addMp3Decoder()
        // The download starts with storage mounted, the write permission granted and the file-size
        // warning preference off. The wait below expects exactly one enqueued request after a
        // single tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("warn_about_file_size_on_audiobook_download", false).commit()
        // editNacsm changes the licence text before it is written to the book folder, for example
        // to drop the format303Mp3Url line.
        val book = AudiobookFixture.addBook("${AudiobookFixture.ARK_ID}.nacsm", "/files/${AudiobookFixture.ARK_ID}.nacsm", "audio/m3u", editNacsm)
        // The player opens the stream URL read from the licence, so playback starts streaming
        // rather than from a local file.
        val stream = LibraryDatabaseRoutines.parseNACSMinput(File(bookFolder, book.fileName).path).getDocumentUrlFormatAgnostic()
        val activity = AudiobookFixture.openPlayer(book, Uri.parse(stream))

        activity.findViewById<View>(R.id.downloadStreamToLocalFileButton).performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        waitUntil { downloads.requestCount == 1 }
        // The system runs the follower service that NacsmUtility started.
        Robolectric.buildService(DownloadsFollowerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The id is found by probing 0 to 9 for the first request the shadow holds. first() throws
        // if none of these ids exists.
        return activity to (0L..9L).first { downloads.getRequest(it) != null }
    }

    /** The download manager's part: fetches the file (or fails) and says the download is complete. */
    private fun completeDownload(id: Long, succeeds: Boolean, dataAfterMs: Long = 0) {
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)
        if (succeeds) {
            // The file is fetched from the request's URI on a worker thread through offMain and
            // written to the request's destination. The provider is then registered under the
            // "downloads" authority with this call's delay.
            File(shadowOf(request).destination.path!!).writeBytes(AudiobookFixture.offMain { URL(shadowOf(request).uri.toString()).readBytes() })
            Robolectric.setupContentProvider(DownloadsHost::class.java, "downloads").dataAfterMs = dataAfterMs
        }
        // The status is set before the broadcast, so the receiver sees the final state when it
        // reads the request.
        shadowOf(request).status = if (succeeds) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // 300 ms of device time lets the receiver, the copy and the player react before the test
        // checks them.
        AudiobookFixture.runFor(300)
    }

    @Test
    fun streamedAudiobookIsDownloadedIntoTheBookFolderAndPlayedFromThere() {
        val (activity, id) = startDownloadFromPlayer()
        completeDownload(id, succeeds = true)

        // The finished book is named by ARK_ID with .mpeg, and its size must equal the server's
        // MP3. The .nacsm licence must be gone, and the library row must name the new file.
        val file = File(bookFolder, "${AudiobookFixture.ARK_ID}.mpeg")
        assertEquals(URL("${AudiobookFixture.baseUrl}/files/${AudiobookFixture.ARK_ID}.mp3").readBytes().size.toLong(), file.length())
        assertFalse(File(bookFolder, "${AudiobookFixture.ARK_ID}.nacsm").exists())
        assertEquals(file.name, LibraryDatabaseRoutines.uriToContentValues(app.contentResolver,
            LibraryDatabaseRoutines.getBookUriFromFilename(file.name, app)).getAsString("file_name"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.downloadStreamToLocalFileButton).visibility)
        val player = activity.findViewById<PlayerView>(R.id.player).player!!
        // The player's current item must now point at the local file rather than the stream.
        assertEquals(Uri.fromFile(file), player.currentMediaItem!!.localConfiguration!!.uri)
    }

    /** A big download's file is copied while the app goes on; the book comes into the library when the copy is done. */
    @Test
    fun theCopyOfABigDownloadLeavesTheAppFree() {
        val (_, id) = startDownloadFromPlayer()
        // With a 2000 ms delay the licence still exists after completeDownload's 300 ms. That
        // shows the copy runs apart from the app, and the licence goes once the pipe has delivered
        // the data.
        completeDownload(id, succeeds = true, dataAfterMs = 2000)
        val licence = File(bookFolder, "${AudiobookFixture.ARK_ID}.nacsm")
        assertTrue(licence.exists())
        waitUntil { !licence.exists() }
        assertEquals("${AudiobookFixture.ARK_ID}.mpeg", LibraryDatabaseRoutines.uriToContentValues(app.contentResolver,
            LibraryDatabaseRoutines.getBookUriFromFilename("${AudiobookFixture.ARK_ID}.mpeg", app)).getAsString("file_name"))
    }

    @Test
    fun zippedPartsAreJoinedIntoOneFile() {
        // Every licence line mentioning format303Mp3Url is filtered out before the file is
        // written. The download then takes the zipped-parts path checked below.
        val (_, id) = startDownloadFromPlayer { nacsm -> nacsm.lines().filterNot { "format303Mp3Url" in it }.joinToString("\n") }
        completeDownload(id, succeeds = true)
        // The parts of the zip joined in their order make the whole book, named by its ISBN.
        assertArrayEquals(URL("${AudiobookFixture.baseUrl}/files/${AudiobookFixture.ARK_ID}.mp3").readBytes(),
            File(bookFolder, "9788200000050.mp3").readBytes())
    }

    /** A failed download leaves the stream; the download button is offered again, and a tap on it starts the download again. */
    @Test
    fun failedDownloadLeavesTheStreamAndOffersTheDownloadAgain() {
        val (activity, id) = startDownloadFromPlayer()
        completeDownload(id, succeeds = false)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.downloadStreamToLocalFileButton).visibility)
        val bookUri = LibraryDatabaseRoutines.getBookUriFromFilename("${AudiobookFixture.ARK_ID}.nacsm", app)!!
        // After the failure the book_params row's is_downloading must be back to 0, while the
        // .nacsm book row still exists.
        assertEquals(0, LibraryDatabaseRoutines.uriToContentValues(app.contentResolver,
            LibraryDatabaseRoutines.getBookParamsUriFromBookIdRef(app, LibraryDatabaseRoutines.extractRefId(bookUri))).getAsInteger("is_downloading"))
        activity.findViewById<View>(R.id.downloadStreamToLocalFileButton).performClick()
        // The retry is a new request, one id above the failed one.
        waitUntil { shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id + 1) != null }
    }
}
