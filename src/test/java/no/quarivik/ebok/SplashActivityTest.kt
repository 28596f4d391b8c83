/*
 * Checks which screen SplashActivity opens after its delay, against a local BookService. On first
 * start it opens the help wizard; once showWizard is 0 it opens the account screen, and with a
 * logged-in session the reader's main screen. After a long press on the splash image it opens the
 * wizard again. It also covers the error box for removed storage and a stop and restart before the
 * delay ends. The launch helper starts the splash, lets a hook act, runs one second of looper time
 * and returns the class started next.
 */
package no.quarivik.ebok

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import bookservice.BookService
import java.time.Duration
import no.quarivik.ebok.help.HelpViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var service: BookService
    private val app get() = RuntimeEnvironment.getApplication() as ArkLeserApplication
    /**
     * viewerPreferences holds the VERSION_CODE and showWizard values the tests read and set.
     */
    private val prefs get() = app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)

    @Before
    fun startHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        service = BookService.start(0)
        TestHost.pointAppAt("http://127.0.0.1:" + service.port)
    }

    @After
    fun stopHost() = service.stop()

    /** Starts the splash as the launcher does and returns the screen it opens after its delay. */
    private fun launch(beforeDelay: (ActivityController<SplashActivity>) -> Unit = {}): String {
        val controller = Robolectric.buildActivity(SplashActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val splash = controller.get()
        // The hook runs after setup but before the delay is run down, so it can act on the splash
        // or its lifecycle first.
        beforeDelay(controller)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        // Any start of the wizard must carry the wizard manifest path.
        if (next.component!!.className == HelpViewActivity::class.java.name)
            assertEquals("help/wizard-manifest.xml", next.getStringExtra(HelpViewActivity.MANIFEST_PATH))
        return next.component!!.className
    }

    @Test
    fun firstStartOpensTheWizardThenTheAccountScreenOrWithASessionTheLibrary() {
        assertEquals(HelpViewActivity::class.java.name, launch())
        // The first launch must also have stored VERSION_CODE as 414.
        assertEquals(414, prefs.getInt("VERSION_CODE", 0))

        // Leaving the wizard turns it off (AccountActivity does so on wizard_flag).
        prefs.edit().putInt("showWizard", 0).apply()
        assertEquals(AccountActivity::class.java.name, launch())

        // The login runs on the app's pool and is waited for with get(), so the session exists
        // before the next launch.
        ArkLeserApplication.cachedThreadPool.submit {
            app.serverAccess.loginAndGetActivationToken("ola@example.com", "hemmelig1", app)
        }.get()
        assertEquals("com.adobe.reader.ReaderMainActivity", launch())

        // A long press on the splash image turns the wizard on again.
        assertEquals(HelpViewActivity::class.java.name,
                launch { it.get().findViewById<View>(R.id.splash_image).performLongClick() })
        assertEquals(1, prefs.getInt("showWizard", 0))
    }

    @Test
    fun unwritableStorageShowsTheErrorBoxAndGoesOnAfterItsOk() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        launch {
            // Inside the hook a second passes with the splash still open while the box is shown;
            // after its neutral button is clicked, launch's own second must end in a finish and a
            // next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(it.get().isFinishing)
            val box = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.ext_storage_not_writable), shadowOf(box).message.toString())
            box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        }
    }

    @Test
    fun leavingTheSplashAndComingBackStillOpensTheNextScreen() {
        assertEquals(HelpViewActivity::class.java.name, launch {
            // The splash is paused and stopped, and a second passes without it finishing; after
            // restart and resume, launch's own second must still open the wizard.
            it.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(it.get().isFinishing)
            it.restart().resume()
        })
    }
}
