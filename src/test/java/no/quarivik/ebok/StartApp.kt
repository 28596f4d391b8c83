package no.quarivik.ebok

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import bookservice.BookService
import com.github.ysamlan.horizontalpager.HorizontalPager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * The start command (README): runs the app in Robolectric, its host here, as the launcher would.
 * It starts the book-service stand-in, points the app at it, starts SplashActivity from an
 * ACTION_MAIN + CATEGORY_LAUNCHER intent, lets the splash time pass and follows each activity the
 * app starts; for each screen it prints the visible texts and writes target/screens/N-Name.png.
 * With -Dstart.user and -Dstart.password the user logs in on the account screen (the library follows).
 * Not a test: its name keeps it out of the test run (mvn -B test -Dtest=StartApp runs it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val service = BookService.start(0)
        try {
            TestHost.pointAppAt("http://127.0.0.1:" + service.port)
            // The host has its shared storage mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                    org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            var screen = 0
            while (intent != null && screen < MAX_SCREENS) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(cls, intent).setup().get()
                settle()
                show(++screen, activity)
                intent = startedBy(activity)
                // On a paged screen (the wizard) the user reads each page and taps its next button,
                // until the screen opens the next one.
                while (intent == null && screen < MAX_SCREENS && tapNext(activity)) {
                    settle()
                    intent = startedBy(activity)
                    if (intent == null) show(++screen, activity)
                }
                if (intent == null && activity is AccountActivity && System.getProperty("start.user") != null) intent = logIn(activity)
            }
        } finally {
            service.stop()
        }
    }

    private fun show(n: Int, activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, WIDTH, HEIGHT)
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        println("SCREEN $n: ${activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$n-${activity.javaClass.simpleName}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> ${file.path}")
    }

    /** Lets the screen's delays pass, then what the app's pool threads post to the main thread run. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SETTLE_SECONDS))
        repeat(SETTLE_SECONDS.toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Types the given user and password, taps log in and waits for the next screen; else prints the message shown. */
    private fun logIn(activity: Activity): Intent? {
        println("  (logs in as ${System.getProperty("start.user")})")
        activity.findViewById<EditText>(R.id.login_username).setText(System.getProperty("start.user"))
        activity.findViewById<EditText>(R.id.login_password).setText(System.getProperty("start.password", ""))
        activity.findViewById<View>(R.id.login_button_login).performClick()
        repeat(6) {
            settle()
            startedBy(activity)?.let { return it }
        }
        (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).view } as? TextView)?.let { println("  MESSAGE: ${it.text}") }
        return null
    }

    private fun startedBy(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
            ?: shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun tapNext(activity: Activity): Boolean {
        val next = activity.findViewById<View>(R.id.help_nav_bar_next)
        return next != null && next.isShown && next.performClick()
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString().trim())
        // A WebView draws nothing here: the text of the pager's page on screen is printed instead.
        if (view is HorizontalPager) (view.getChildAt(view.currentScreen) as? WebView)?.let { page ->
            shadowOf(page).lastLoadedUrl?.let { url -> pageText(page, url).lines().filter { it.isNotBlank() }.forEach { out.add(it.trim()) } }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    private fun pageText(view: View, url: String): String {
        val html = if (url.startsWith(ASSETS)) view.context.assets.open(url.removePrefix(ASSETS)).reader().readText()
                else java.net.URL(url).readText()
        return Html.fromHtml(html.substringAfter("<body>").substringBefore("</body>"), Html.FROM_HTML_MODE_COMPACT).toString()
    }

    private companion object {
        const val ASSETS = "file:///android_asset/"
        const val MAX_SCREENS = 10
        const val SETTLE_SECONDS = 5L
        const val WIDTH = 480
        const val HEIGHT = 800
    }
}
