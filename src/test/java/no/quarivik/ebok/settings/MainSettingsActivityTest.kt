/*
 * Tests the main settings screen by clicking rows of its list and checking the Intent each click
 * starts. The activity is built lazily on first use and shared by every tap within one test.
 */
package no.quarivik.ebok.settings

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import no.quarivik.ebok.AboutActivity
import no.quarivik.ebok.AccountActivity
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.R
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.help.HelpViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainSettingsActivityTest : OnTheBookService() {
    private val activity by lazy { Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get() }

    /** Taps the row showing the given text and returns what it starts. */
    private fun tap(row: Int): Intent? {
        val list = activity.findViewById<ListView>(R.id.settings_list)
        // The row's position is the string's index in R.array.main_settings_list, so the list must
        // follow that array's order. A string not in the array gives -1.
        list.performItemClick(null, activity.resources.getStringArray(R.array.main_settings_list).indexOf(app.getString(row)), 0)
        var started: Intent? = null
        // nextStartedActivity takes the Intent off the shadow's queue, so each tap sees only what
        // its own click started.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started
    }

    @Test
    fun rowsOpenTheirScreens() {
        assertEquals(app.getString(R.string.settings), activity.findViewById<TextView>(R.id.actionbar_textview).text)
        assertEquals(ReaderSettingsActivity::class.java.name, tap(R.string.main_settings_app_settings)!!.component!!.className)
        val help = tap(R.string.main_settings_go_to_help)!!
        assertEquals(listOf(HelpViewActivity::class.java.name, ServerAccess.HELP_MENU_URL),
                listOf(help.component!!.className, help.getStringExtra("manifest_path")))
        assertEquals(AboutActivity::class.java.name, tap(R.string.main_settings_about_ark_ebok)!!.component!!.className)
        assertEquals(AccountActivity::class.java.name, tap(R.string.main_settings_log_out)!!.component!!.className)
    }

    @Test
    fun dropboxConnectOpensTheServicesConnectPageForTheUserInTheBrowser() {
        logIn()
        val browser = tap(R.string.main_settings_connect_to_dropbox)!!
        // The URL is expected on the local test server's port and ends in 100001, the id expected
        // after logIn.
        assertEquals(listOf(Intent.ACTION_VIEW, "http://127.0.0.1:${service.port}/dropbox/connect/100001"),
                listOf(browser.action, browser.dataString))
    }
}
