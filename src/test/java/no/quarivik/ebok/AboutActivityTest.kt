/*
 * Checks that the about screen shows its title in the action bar, and the app name followed by its
 * version.
 */
package no.quarivik.ebok

import android.widget.TextView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun aboutScreenShowsItsTitleAndTheAppVersion() {
        // Firebase is initialized on the test application before the activity is built.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.about),
            activity.findViewById<TextView>(R.id.actionbar_textview).text.toString())
        // The name label joins app_name and the version with one space.
        assertEquals(activity.getString(R.string.app_name) + " 1.9.33",
            activity.findViewById<TextView>(R.id.about_name).text.toString())
    }
}
