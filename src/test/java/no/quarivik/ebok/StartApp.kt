package no.quarivik.ebok

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import bookservice.BookService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app in Robolectric, its host here, as the launcher would.
 * It starts the book-service stand-in, points the app at it, starts SplashActivity from an
 * ACTION_MAIN + CATEGORY_LAUNCHER intent, lets the splash time pass and follows each activity the
 * app starts; for each screen it prints the visible texts and writes target/screens/N-Name.png.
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
            val launcher = try {
                Class.forName("no.quarivik.ebok.SplashActivity")
            } catch (e: ClassNotFoundException) {
                println("START: no.quarivik.ebok.SplashActivity is not in the build yet (see the left-out list in pom.xml)")
                return
            }
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                    org.robolectric.RuntimeEnvironment.getApplication(), launcher)
            var screen = 0
            while (intent != null && screen < MAX_SCREENS) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(cls, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SETTLE_SECONDS))
                show(++screen, activity)
                intent = shadowOf(activity).nextStartedActivity
                    ?: shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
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

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString().trim())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    private companion object {
        const val MAX_SCREENS = 8
        const val SETTLE_SECONDS = 5L
        const val WIDTH = 480
        const val HEIGHT = 800
    }
}
