package no.quarivik.ebok

import android.os.Looper
import bookservice.BookService
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** For the details, buying and discount tests: the stand-in, a signed-in user, waiting on the app's threads. */
object DetailsTestSupport {

    /** Starts the book service stand-in, points the app at it and signs [email] in as the login screen would. */
    fun startSignedIn(email: String, password: String): BookService {
        val service = BookService.start(0)
        TestHost.pointAppAt("http://127.0.0.1:" + service.port)
        assertTrue(offMain { app().serverAccess.loginAndGetActivationToken(email, password, app()) != null })
        return service
    }

    fun app() = RuntimeEnvironment.getApplication() as ArkLeserApplication

    /** Runs a server call on a thread of its own (ServerAccess refuses the main thread). */
    fun <T> offMain(call: () -> T): T = Executors.newSingleThreadExecutor().let { pool ->
        try { pool.submit(call).get() } finally { pool.shutdown() }
    }

    /** Lets the main looper run what the app's background work posts to it until [done] holds. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done())
    }
}
