package no.quarivik.ebok

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import bookservice.BookService
import com.adobe.reader.ReaderApp
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Job
import no.quarivik.ebok.arkvennaccess.AuthToken
import no.quarivik.ebok.arkvennaccess.UserSession
import no.quarivik.ebok.bookshelves.BookRecord
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * What the audiobook tests share: the book-service stand-in with a logged-in user, the audiobook
 * that user owns as a row of the library, and the MP3 decoder a device has.
 */
object AudiobookFixture {
    /** "Stemmer fra nordlys", an audiobook ola@example.com owns. */
    const val ARK_ID = "5e1f0c2a-0000-4000-8000-000000000005"

    val app get() = RuntimeEnvironment.getApplication() as ArkLeserApplication
    lateinit var server: BookService
    val baseUrl get() = "http://127.0.0.1:${server.port}"

    fun startServerAndLogIn() {
        server = BookService.start(0)
        TestHost.pointAppAt(baseUrl)
        offMain { check(app.serverAccess.loginAndGetActivationToken("ola@example.com", "hemmelig1", app) != null) }
    }

    /**
     * Closes the player a test opened as leaving it does (the service releases the player and its
     * threads) and lets the service's last requests reach the stand-in before it stops, so nothing
     * of one test plays or sends on into the next.
     */
    fun tearDown() {
        opened?.let { (activity, service) ->
            activity.pause().stop().destroy()
            val closing = System.currentTimeMillis()
            service.destroy()
            waitUntil { service.get().coroutineContext[Job]!!.isCompleted }
            // The close event and position are sent apart from the service's job.
            waitUntil { offMain { app.serverAccess.getLastReadPosition(ARK_ID, app) }?.let { it.updated >= closing - 1000 } == true }
        }
        opened = null
        server.stop()
    }

    private var opened: Pair<ActivityController<ListenActivity>, ServiceController<ListenService>>? = null

    /** Runs [work] on a worker thread (the server calls refuse the main thread) and waits for it. */
    fun <T> offMain(work: () -> T): T {
        var result: Result<T>? = null
        val t = Thread { result = runCatching(work) }
        t.start(); t.join()
        return result!!.getOrThrow()
    }

    /**
     * A book of the library: [fileName] in the book folder (fetched from [path] of the stand-in,
     * changed by [edit]), with its book_params row.
     */
    fun addBook(fileName: String, path: String, format: String, edit: (String) -> String = { it }): BookRecord {
        File(ReaderApp.getDocumentsDirectory()).mkdirs()
        File(ReaderApp.getDocumentsDirectory(), fileName).writeText(edit(URL(baseUrl + path).readText(Charsets.ISO_8859_1)), Charsets.ISO_8859_1)
        val resolver = app.contentResolver
        val bookUri = resolver.insert(DLReaderDataCommon.Books.getContentURI(app), ContentValues().apply {
            put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE)
            put("file_name", fileName)
            put("dc_title", "Stemmer fra nordlys")
            put("dc_creator", "Forfatter")
            put("dc_format", format)
            put("dc_identifier", "9788200000050")
            put("has_drm", 0)
        })!!
        resolver.insert(DLReaderDataCommon.BookParams.getContentURI(app), ContentValues().apply {
            put("ark_book_id", ARK_ID)
            put("fk_books_id", bookUri.lastPathSegment!!.toLong())
        })
        resolver.query(DLReaderDataCommon.BookView.getContentURI(app), null, "file_name=?", arrayOf(fileName), null)!!.use {
            it.moveToFirst()
            return BookRecord.fromBookView(it)
        }
    }

    /**
     * The annotations the stand-in keeps for the book, read in a session of the test's own (the
     * stand-in refuses a request number below one it has seen, so the app's session stays the app's).
     */
    fun serverAnnotations(): JSONArray = offMain {
        val login = URL("$baseUrl/secure/2012/04/login").openConnection()
        login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ola@example.com:hemmelig1".toByteArray()))
        val session = JSONObject(login.getInputStream().reader().readText())
        val get = URL("$baseUrl/api/2012/04/annotations/$ARK_ID").openConnection()
        get.setRequestProperty("Authorization", AuthToken.generate(UserSession(session.getString("session-key"), session.getString("session-secret"), 1)))
        JSONObject(get.getInputStream().reader().readText()).getJSONArray("annotations")
    }

    /** Waits (on the device's clock too) until [done] holds, at most [ms]. */
    fun waitUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) runFor(20)
        check(done()) { "gave up waiting" }
    }

    /**
     * Opens the player for [book] playing [data], as the library does; the system's part, creating
     * the service the activity binds to, is done here.
     */
    fun openPlayer(book: BookRecord, data: Uri): ListenActivity {
        val intent = Intent(app, ListenActivity::class.java).setData(data).putExtra("book_record", book as Parcelable)
        val service = Robolectric.buildService(ListenService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ListenService::class.java), service.get().onBind(intent))
        val activity = Robolectric.buildActivity(ListenActivity::class.java, intent).setup()
        opened = activity to service
        return activity.get().also { runFor(500) }
    }

    /** The device's MP3 decoder: decodes each frame (mono, 1152 samples) to silence. */
    fun addMp3Decoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fixture.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) })
                .build())
            .build())
        ShadowMediaCodec.addDecoder("fixture.mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 2 * 1152) { input: ByteBuffer, output: ByteBuffer ->
            input.position(input.limit())
            output.put(ByteArray(2 * 1152))
        })
    }

    /** Lets [ms] of device time pass, in steps, giving the player's threads real time to work. */
    fun runFor(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            left -= 10
        }
    }
}
