/*
 * Runs HelpViewActivity in Robolectric on two kinds of manifest. The wizard manifest from the
 * assets builds a pager of web pages with next, back and exit buttons, and exit starts the account
 * screen. The server's help menu, read after logging in against a local BookService, builds a list
 * whose items open further HelpViewActivity screens down to a page. The open helper starts the
 * activity and runs the looper until a given readiness check holds.
 */
package no.quarivik.ebok.help

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import bookservice.BookService
import com.github.ysamlan.horizontalpager.HorizontalPager
import com.google.firebase.FirebaseApp
import java.time.Duration
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.TestHost
import no.quarivik.ebok.arkvennaccess.ServerAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpViewActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as ArkLeserApplication

    /**
     * Polls for up to ten seconds and returns the activity whether or not ready held, leaving any
     * failure to later assertions.
     */
    private fun open(intent: Intent, ready: (HelpViewActivity) -> Boolean): HelpViewActivity {
        FirebaseApp.initializeApp(app)
        val help = Robolectric.buildActivity(HelpViewActivity::class.java, intent).setup().get()
        // The manifest is read on the app's pool; the views are built when it posts back.
        val until = System.currentTimeMillis() + 10_000
        while (!ready(help) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return help
    }

    /**
     * One second of looper time lets a click's page change finish before currentScreen or the
     * button text is read.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Reads the URL last loaded into the pager's child at index i, which must be a WebView.
     */
    private fun url(pager: HorizontalPager, i: Int) = shadowOf(pager.getChildAt(i) as WebView).lastLoadedUrl

    @Test
    fun wizardPagesGoNextAndBackAndExitToTheManifestsScreen() {
        val help = open(Intent(app, HelpViewActivity::class.java)
                .putExtra(HelpViewActivity.MANIFEST_PATH, "help/wizard-manifest.xml")
                .putExtra(HelpViewActivity.REMOVE_ACTION_BAR, true)) {
            it.findViewById<HorizontalPager>(R.id.help_horizontal_pager).childCount > 0
        }
        val pager = help.findViewById<HorizontalPager>(R.id.help_horizontal_pager)
        assertEquals(6, pager.childCount) // five pages and the blank exit page
        assertEquals("file:///android_asset/help/velkommen.html", url(pager, 0))
        val next = help.findViewById<Button>(R.id.help_nav_bar_next)
        assertEquals("Neste", next.text.toString())

        next.performClick(); settle()
        assertEquals(1, pager.currentScreen)
        help.findViewById<Button>(R.id.help_nav_bar_prev).performClick(); settle()
        assertEquals(0, pager.currentScreen)
        // From page 0, four more next clicks reach page 4, the last of the five, where next shows
        // its last-page text.
        repeat(4) { next.performClick(); settle() }
        assertEquals(help.getString(R.string.help_nav_bar_next_last), next.text.toString())

        help.findViewById<Button>(R.id.help_nav_bar_exit).performClick(); settle()
        // The exit target is checked by class name and must carry WIZARD_FLAG as true.
        val exit = shadowOf(help).nextStartedActivity
        assertEquals("no.quarivik.ebok.AccountActivity", exit.component!!.className)
        assertTrue(exit.getBooleanExtra(HelpViewActivity.WIZARD_FLAG, false))
        assertTrue(help.isFinishing)
    }

    @Test
    fun serversHelpListOpensASectionsPages() {
        val service = BookService.start(0)
        try {
            val base = "http://127.0.0.1:" + service.port
            TestHost.pointAppAt(base)
            ArkLeserApplication.cachedThreadPool.submit {
                // The login is waited for with get(), so the session exists before the help menu
                // is opened.
                app.serverAccess.loginAndGetActivationToken("ola@example.com", "hemmelig1", app)
            }.get()
            val help = open(Intent(app, HelpViewActivity::class.java)
                    .putExtra(HelpViewActivity.MANIFEST_PATH, ServerAccess.HELP_MENU_URL)) {
                it.findViewById<ListView>(R.id.help_view_list).adapter != null
            }
            val list = help.findViewById<ListView>(R.id.help_view_list)
            // Item 3 of the menu must read Konto og kjøp; clicking it starts the section's own
            // HelpViewActivity, opened here from the recorded intent.
            assertEquals("Konto og kjøp", list.adapter.getItem(3))

            shadowOf(list).performItemClick(3)
            val section = open(shadowOf(help).nextStartedActivity) {
                it.findViewById<ListView>(R.id.help_view_list).adapter != null
            }
            val pages = section.findViewById<ListView>(R.id.help_view_list)
            assertEquals(listOf("Rabattkoder", "Arkivet"), (0 until pages.adapter.count).map(pages.adapter::getItem))
            shadowOf(pages).performItemClick(0)
            val page = open(shadowOf(section).nextStartedActivity) {
                it.findViewById<HorizontalPager>(R.id.help_horizontal_pager).childCount > 0
            }
            // The section's first page is loaded from the server's base URL, not from the assets.
            assertEquals("$base/awh/help/rabattkode.html", url(page.findViewById(R.id.help_horizontal_pager), 0))
        } finally {
            service.stop()
        }
    }
}
