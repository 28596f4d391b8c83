/*
 * Sets up process-wide state when Android creates the application object, before any activity
 * runs. A companion object holds statics that other classes read directly: a named cached thread
 * pool, the networking user-agent string, two typefaces and preference key names. onCreate loads
 * the fonts, installs the Picasso singleton and writes a .nomedia marker into the book folder. It
 * then gives the cache directory to StorageUtil and, on Android 8.0 and later, registers
 * notification channels.
 */
package no.quarivik.ebok

import android.graphics.Typeface
import android.os.Build
import android.util.Log
import com.adobe.reader.ReaderApp
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.notifications.NotificationChannels
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.StorageUtil

open class ArkLeserApplication : ReaderApp() {
    companion object {
        private const val TAG = "ARK.[ArkLesApplication]"

        @JvmField
        val cachedThreadPool: ExecutorService
        @JvmField
        val USER_AGENT: String
        @JvmField
        var fontRegular: Typeface? = null
        @JvmField
        var fontBold: Typeface? = null

        const val READER_SHARED_PREFS_FILE = "viewerPreferences"

        const val PREF_USERS_ARK_ID = "pref_users_ark_id"

        init {
            // Each new thread takes a numbered name from the shared counter, the first being
            // ArkApplicationPool-thread-1; the cached pool reuses idle threads and creates more
            // only when all are busy.
            cachedThreadPool = Executors.newCachedThreadPool(object : ThreadFactory {
                private val counter = AtomicInteger()

                override fun newThread(r: Runnable): Thread {
                    return Thread(r, "ArkApplicationPool-thread-${counter.incrementAndGet()}")
                }
            })
            USER_AGENT = "ARK-e-bok/1.9.33 (414; streaming-enabled; nle) ${System.getProperty("http.agent")}"
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so first use from a pool thread or the main thread
     * creates exactly one instance.
     */
    val serverAccess: ServerAccess by lazy { ServerAccess(this) }

    val applicationScope: CoroutineScope by lazy { MainScope() }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Launching the ARK e-bok app version 1.9.33. For networking, we will be using this user-agent string: $USER_AGENT")

        fontRegular = Typeface.createFromAsset(assets, "fonts/TradeGothic-CondEighteen.otf")
        fontBold = Typeface.createFromAsset(assets, "fonts/TradeGothicLTStd-BdCn20.otf")

        // Picasso accepts a singleton only once, so this must run before any Picasso.get() call
        // and must not run twice.
        Picasso.setSingletonInstance(Picasso.Builder(this).build())

        initializeStorage()

        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.initializeAllChannels(getApplicationContext())
        }

        HLog.v(TAG, "ArkLeserApplication onCreate() exit final cachedThreadPool stuff")

        HLog.v(TAG, "ArkLeserApplication onCreate() exit")
    }

    private fun makeSureAndroidDoesNotScanEbooksFolder(storageUtil: StorageUtil) {
        try {
            val f = File("${storageUtil.getBookStorageFolder()}/.nomedia")
            // createNewFile returns false and leaves an existing marker alone, so running this on
            // every launch is harmless.
            f.createNewFile()
            if (!f.exists()) {
                @Suppress("ControlFlowWithEmptyBody")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.newInputStream(Paths.get(f.absolutePath))
                } else {
                    FileInputStream(f).close()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun initializeStorage() {
        val storageUtil = StorageUtil()
        makeSureAndroidDoesNotScanEbooksFolder(storageUtil)

        storageUtil.setTempDir(getApplicationContext().cacheDir)
    }
}
