package no.quarivik.ebok

import android.os.Environment
import android.os.Looper
import bookservice.BookService
import com.adobe.reader.InTheReader
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Base of the tests that run the app against the book-service stand-in, signed in as a seeded user. */
abstract class OnTheBookService {
    protected lateinit var service: BookService
    protected val app get() = RuntimeEnvironment.getApplication() as ArkLeserApplication

    @Before
    fun startHost() {
        FirebaseApp.initializeApp(app)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // as on a device
        service = BookService.start(0)
        TestHost.pointAppAt("http://127.0.0.1:" + service.port)
    }

    @After
    fun stopHost() {
        InTheReader.positionsStored() // a book's positions reach this test's library and server only
        service.stop()
    }

    /** Logs in as the seeded user Ola (customer number 100001), as the account screen does. */
    protected fun logIn() = assertNotNull(offMain { app.serverAccess.loginAndGetActivationToken("ola@example.com", "hemmelig1", app) })

    /** Runs work off the main thread (the server calls refuse the main thread) and returns its result. */
    protected fun <T> offMain(work: () -> T): T = ArkLeserApplication.cachedThreadPool.submit(work).get()

    /** Lets the main looper run what the app's pool threads post to it until the condition holds. */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
