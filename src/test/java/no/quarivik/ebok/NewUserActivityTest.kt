/*
 * Drives NewUserActivity through sign-up in Robolectric. The first test runs against a
 * BookService. It fills the form and taps find address, then answers the SelectAddressListActivity
 * it starts with the first address from its list. It then taps register and reads the login handed
 * back in the result intent. The second test starts no server and checks that mismatched passwords
 * are turned down with a message.
 */
package no.quarivik.ebok

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import bookservice.BookService
import com.google.firebase.FirebaseApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewUserActivityTest {

    /** Runs the main looper until the pool thread's answer has come back and done its work. */
    private fun waitUntil(done: () -> Boolean) {
        // Polls for at most ten seconds and returns without failing on timeout, leaving the
        // assertions that follow to report a missing result.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun newUserPicksAnAddressRegistersAndHandsBackTheLogin() {
        // The app is pointed at whatever port service.port reports, so no fixed port is needed.
        val service = BookService.start(0)
        try {
            TestHost.pointAppAt("http://127.0.0.1:" + service.port)
            val activity = Robolectric.buildActivity(NewUserActivity::class.java).setup().get()
            fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
            type(R.id.app_new_user_first_name, "Nina")
            type(R.id.app_new_user_last_name, "Nordmann")
            type(R.id.app_new_user_email, "nina@example.com")
            type(R.id.app_new_user_password, "hemmelig1")
            type(R.id.app_new_user_password_again, "hemmelig1")
            type(R.id.app_new_user_zip, "0150")

            activity.findViewById<android.view.View>(R.id.app_new_user_find_address).performClick()
            val shadow = shadowOf(activity)
            // The address list comes back from a pool thread, so the looper is run until the
            // picker has been started for a result.
            waitUntil { shadow.peekNextStartedActivityForResult() != null }
            val pick = shadow.nextStartedActivityForResult
            assertEquals(SelectAddressListActivity::class.java.name, pick.intent.component!!.className)
            // The first address in the JSON list passed to the picker must have gatenavn Storgata;
            // that same object is sent back as the picked address_string.
            val first = JSONArray(pick.intent.getStringExtra("addresses_string")).getJSONObject(0)
            assertEquals("Storgata", first.getString("gatenavn"))
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("address_string", first.toString()))

            activity.findViewById<android.view.View>(R.id.app_new_user_register).performClick()
            // Registering finishes the activity when it succeeds; if it does not, the assertion's
            // message is the text shown in app_new_user_message.
            waitUntil { activity.isFinishing }
            assertTrue(activity.findViewById<android.widget.TextView>(R.id.app_new_user_message).text.toString(), activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadow.resultCode)
            // The result carries the login as a JSON string holding the same email and password
            // that were typed.
            val login = JSONObject(shadow.resultIntent.getStringExtra("logindata_string")!!)
            assertEquals("nina@example.com", login.getString("email"))
            assertEquals("hemmelig1", login.getString("password"))
        } finally {
            service.stop()
        }
    }

    @Test
    fun differentPasswordsAreRefusedBeforeAnythingIsSent() {
        // FirebaseApp is set up directly because this test uses neither BookService nor TestHost.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(NewUserActivity::class.java).setup().get()
        listOf(R.id.app_new_user_first_name to "Nina", R.id.app_new_user_last_name to "Nordmann",
            R.id.app_new_user_email to "nina@example.com", R.id.app_new_user_password to "hemmelig1",
            R.id.app_new_user_password_again to "hemmelig2").forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<android.view.View>(R.id.app_new_user_register).performClick()
        // Checked right after the click with no looper run, so the message must be set during the
        // click itself.
        assertEquals(activity.getString(R.string.app_new_user_passwords_differ),
            activity.findViewById<android.widget.TextView>(R.id.app_new_user_message).text.toString())
    }
}
