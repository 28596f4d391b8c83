/*
 * Tests that the reader settings screen's auto-stop spinner reads and writes the
 * current_audiobook_inactivity_timeout preference in viewerPreferences, in milliseconds. Each test
 * initialises FirebaseApp before building the activity.
 */
package no.quarivik.ebok.settings

import android.content.Context
import androidx.appcompat.widget.AppCompatSpinner
import com.google.firebase.FirebaseApp
import no.quarivik.ebok.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ReaderSettingsActivityTest {

    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)

    @Test
    fun choosingAnAutoStopTimeoutStoresItInMilliseconds() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(ReaderSettingsActivity::class.java).setup().get()
        val spinner = activity.findViewById<AppCompatSpinner>(R.id.settings_audiobook_autostop_timeout_spinner)
        assertEquals(4, spinner.selectedItemPosition) // the default: 60 minutes

        spinner.setSelection(2) // 30 minutes
        // Selection listeners run through the main looper, so it is idled before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Position 2 gives 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, prefs.getInt("current_audiobook_inactivity_timeout", -1))
    }

    @Test
    fun aStoredTimeoutTheSpinnerDoesNotOfferIsResetToOneHour() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        // 20 × 60 × 1000 = 1,200,000 ms. commit writes at once, so the value is stored before the
        // activity reads it.
        prefs.edit().putInt("current_audiobook_inactivity_timeout", 20 * 60 * 1000).commit()
        Robolectric.buildActivity(ReaderSettingsActivity::class.java).setup()
        assertEquals(3600000, prefs.getInt("current_audiobook_inactivity_timeout", -1))
    }
}
