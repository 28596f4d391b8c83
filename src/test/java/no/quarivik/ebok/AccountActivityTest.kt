/*
 * Robolectric tests of the account screen's login, password reset and logout buttons, built on
 * OnTheBookService, whose app and waitUntil they use. Helpers fill the two fields and click a
 * button, read the text of the latest message box, and log in and wait for the screen to finish.
 * The logout test first plants what the library leaves behind, namely preferences, book files and
 * their rows, and then checks which of them the logout removes.
 */
package no.quarivik.ebok

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.adobe.reader.ReaderApp
import com.adobe.reader.ReaderMainActivity
import com.adobe.reader.activation.Activation
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest : OnTheBookService() {
    /**
     * The preferences file from which the logout is expected to clear keys.
     */
    private val prefs get() = app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)

    /**
     * Builds a new resumed screen on each call, so a second call shows what the screen restores.
     */
    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    /**
     * Both fields are filled before the click, so the password stays empty for the reset button.
     */
    private fun AccountActivity.press(button: Int, email: String, password: String = "") {
        findViewById<EditText>(R.id.login_username).setText(email)
        findViewById<EditText>(R.id.login_password).setText(password)
        findViewById<View>(button).performClick()
    }

    /** The text of the message box the screen shows last (null while its progress box is up). */
    private fun shownMessage() = (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).view } as? TextView)?.text?.toString()

    /** Logs Ola in on the account screen; the device is activated and the library opens. */
    private fun logInOnTheAccountScreen() = open().apply {
        press(R.id.login_button_login, "ola@example.com", "hemmelig1")
        // A successful login finishes the account screen.
        waitUntil { isFinishing }
    }

    @Test
    fun loginActivatesTheDeviceAndOpensTheLibrary() {
        // Cleared first, so the assertion below proves that the login set it.
        ReaderMainActivity.loadUserFeedOnResume = false
        val activity = logInOnTheAccountScreen()
        assertEquals(ReaderMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ReaderMainActivity.loadUserFeedOnResume)
        assertTrue(app.serverAccess.isLoggedIn)
        // The login leaves a non-anonymous activation for the user who logged in.
        assertTrue(Activation.getComputerActivationNonAnonRecords(true).any { it.userName == "ola@example.com" })
        assertEquals("ola@example.com", open().findViewById<EditText>(R.id.login_username).text.toString())
    }

    @Test
    fun aWrongPasswordShowsTheServersReasonAnEmptyOrBadEmailTheScreensMessage() {
        val activity = open()
        activity.press(R.id.login_button_login, "ola@example.com", "feil")
        // The server's reason arrives later, so the test waits for it; the screen stays open and
        // logged out.
        waitUntil { shownMessage() == "Wrong user name or password" }
        assertFalse(app.serverAccess.isLoggedIn)
        assertFalse(activity.isFinishing)

        activity.press(R.id.login_button_login, "ola.example.com", "hemmelig1")
        // A malformed or empty email is caught on the screen and shown at once, with no wait.
        assertEquals(app.getString(R.string.new_user_invalid_email), shownMessage())
        activity.press(R.id.login_button_login, "", "hemmelig1")
        assertEquals(app.getString(R.string.blank_username_or_pw), shownMessage())
    }

    @Test
    fun passwordResetIsAskedAtTheServerAndConfirmed() {
        val activity = open()
        // With no email, the screen asks for one.
        activity.press(R.id.login_button_password_reset, "")
        assertEquals(app.getString(R.string.new_password_request_no_email), shownMessage())

        activity.press(R.id.login_button_password_reset, "ola@example.com")
        waitUntil { shownMessage() == app.getString(R.string.new_password_requested_ok, "ola@example.com") }
    }

    @Test
    fun logoutCleansUpLogsOutAtTheServerErasesTheActivationsAndShowsTheLoginForm() {
        logInOnTheAccountScreen()
        // What the library leaves behind: the customer number from the feed, a messaging id, a
        // sample, a licence file and an owned book in the book folder, and their rows.
        prefs.edit().putString("pref_users_ark_id", "100001").putString("F_D_ID", "fid").apply()
        val folder = File(ReaderApp.getDocumentsDirectory()).apply { mkdirs() }
        // One sample, one licence file and one owned book; only the sample gets rows, a books row
        // and a params row marked is_sample.
        val (sample, licence, owned) = listOf("s1.epub", "b2.acsm", "b3.epub").map { File(folder, it).apply { writeText("x") } }
        val books = DLReaderDataCommon.Books.getContentURI(app)
        val sampleRow = app.contentResolver.insert(books, ContentValues().apply {
            put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE); put("file_name", "s1.epub"); put("dc_title", "Prøve"); put("has_drm", 0)
        })!!
        app.contentResolver.insert(DLReaderDataCommon.BookParams.getContentURI(app), ContentValues().apply {
            // The params row points at the sample's books row through the id at the end of its
            // URI.
            put("fk_books_id", sampleRow.lastPathSegment!!.toLong()); put("ark_book_id", "s1"); put("is_sample", 1)
        })

        // The settings' "log out" opens this screen, which now offers to log out.
        val account = open()
        // Once logged in, the login button carries the logout label and starts the logout.
        val button = account.findViewById<TextView>(R.id.login_button_login)
        assertEquals(app.getString(R.string.logout), button.text.toString())
        button.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The label turning back to login marks the end of the logout.
        waitUntil { button.text.toString() == app.getString(R.string.login) }

        assertFalse(app.serverAccess.isLoggedIn)
        assertTrue(Activation.getComputerActivationNonAnonRecords(true).isEmpty())
        // The sample and the licence file are deleted, while the owned book stays.
        assertEquals(listOf(false, false, true), listOf(sample, licence, owned).map { it.exists() })
        // Every books row is gone, the planted one included.
        app.contentResolver.query(books, null, null, null, null)!!.use { assertEquals(0, it.count) }
        assertNull(prefs.getString("F_D_ID", null))
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.login_password).visibility)
        // The login form is back, with the username kept.
        assertEquals("ola@example.com", account.findViewById<EditText>(R.id.login_username).text.toString())
    }
}
