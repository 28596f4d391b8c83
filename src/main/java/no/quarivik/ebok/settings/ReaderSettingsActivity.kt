/*
 * Lets the user pick the audiobook inactivity timeout from a spinner whose positions stand for
 * 15-minute steps. The value is stored in milliseconds in the "viewerPreferences" shared
 * preferences under "current_audiobook_inactivity_timeout". onResume reads the stored value and
 * moves the spinner to the matching position, resetting values that fit no position. Each
 * selection event then writes position times 15 minutes back at once, so nothing is left to save
 * on pause. onCreate registers this activity as the spinner's listener and sets up a custom
 * centered title bar, and both the Up arrow and the Back key finish the activity.
 */
package no.quarivik.ebok.settings

import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import no.quarivik.ebok.R
import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.HLog

class ReaderSettingsActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reader_settings)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics

        // With the activity as listener, onItemSelected receives every selection, including the
        // ones applySettingsToGUI makes.
        val spinner = findViewById<AppCompatSpinner?>(R.id.settings_audiobook_autostop_timeout_spinner)
        if (spinner != null)
            spinner.onItemSelectedListener = this

        val inflatedView = getLayoutInflater().inflate(R.layout.h_title_bar, null)

        val actionBarLayoutParams =
            ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )

        // then we get the title textView
        val customTitleTextView = inflatedView.findViewById<TextView?>(R.id.actionbar_textview)

        // and finally set some values... and because we are cool, we get them from the resources
        if (customTitleTextView != null)
            // Here the title is looked up in the inflated view before it is attached, so it is set
            // whether or not an action bar exists.
            customTitleTextView.text = getString(R.string.settings)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(getResources().getColor(R.color.LightGrey3)))
            actionBar.setCustomView(inflatedView, actionBarLayoutParams)
            actionBar.setDisplayShowCustomEnabled(true)
            // disabling the default title, if present
            actionBar.setDisplayShowTitleEnabled(false)
            // disabling the default Home icon, if present
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setIcon(android.R.color.transparent)
            actionBar.setHomeButtonEnabled(true)
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the spinner always starts from the stored value.
        applySettingsToGUI()
    }

    override fun onPause() {
        mapGUIToSettings()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                HLog.d(TAG, "Finishing activity from upper left home menu")
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back finishes this activity directly; every other key reports unhandled by returning false
     * without calling the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                HLog.d(TAG, "Finishing activity from down-arrow menu")
                finish()
                return true
            }
        }
        return false
    }

    private fun applySettingsToGUI() {

        // Milliseconds become whole minutes by integer division: 2,700,000 ms gives 45 minutes,
        // and 2,750,000 ms also truncates to 45.
        var timeoutFinalInMinutes =
            sharedPrefs().getInt("current_audiobook_inactivity_timeout",
                ArkSettingsKeys.DEFAULT_INACTIVITY_PERIOD_BEFORE_AUDIOBOOK_PAUSE) / 1000 / 60

        // This can only be an index in spinner
        if (timeoutFinalInMinutes == 0
            || timeoutFinalInMinutes == 15
            || timeoutFinalInMinutes == 30
            || timeoutFinalInMinutes == 45
            || timeoutFinalInMinutes == 60
            || timeoutFinalInMinutes == 75
            || timeoutFinalInMinutes == 90
            || timeoutFinalInMinutes == 105
            || timeoutFinalInMinutes == 120)
        {
            val spinner = findViewById<AppCompatSpinner?>(R.id.settings_audiobook_autostop_timeout_spinner)
            // Minutes divided by 15 give the position, so 45 minutes selects position 3 and 120
            // selects position 8; the true argument animates the change.
            spinner?.setSelection(timeoutFinalInMinutes / 15, true)
        }
        else {
            HLog.w(TAG, "Oh my, it seems user had chosen a $timeoutFinalInMinutes minutes " +
                    "timeout. That'simpossible (resetting to default)!")
            // Any other value is overwritten with the 60-minute default, and the spinner shows it
            // (else its first selection event would store its index 0, no timeout).
            prefsEditor().putInt("current_audiobook_inactivity_timeout",
                ArkSettingsKeys.DEFAULT_INACTIVITY_PERIOD_BEFORE_AUDIOBOOK_PAUSE).apply()
            // Position 4 is what onItemSelected stores as 4 × 15 minutes, that is 3,600,000 ms.
            findViewById<AppCompatSpinner?>(R.id.settings_audiobook_autostop_timeout_spinner)?.setSelection(4, true)
        }

    }

    private fun mapGUIToSettings() {
        //Do nothing. On change selected value, immediately call prefsEditor().putInt(my value).
    }

    /**
     * Public with a single View parameter, the form an android:onClick layout attribute calls. Any
     * click re-applies the stored setting to the spinner after the help action for the auto-stop
     * view.
     */
    fun click(view: View) {
        if (view.id == R.id.settings_audiobook_autostop_before) {
            openHelpForAudiobookAutoStop()
        }
        applySettingsToGUI()
    }

    // Called when a spinner value is selected, also when the selection is first set.
    // Stores the chosen timeout if it differs from the stored one.
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long)
    {
        val valueInMinutesToBeCompared =
            sharedPrefs().getInt(
                "current_audiobook_inactivity_timeout",
                ArkSettingsKeys.DEFAULT_INACTIVITY_PERIOD_BEFORE_AUDIOBOOK_PAUSE) / 1000 / 60
        val indexDerivedFromStoredMinutes = valueInMinutesToBeCompared / 15
        // Stored 1,800,000 ms gives 30 minutes and index 2. If the spinner reports position 2,
        // nothing is written, while position 5 stores 5 × 15 × 60 × 1000 = 4,500,000 ms.
        if (indexDerivedFromStoredMinutes != position) { // Force update if observed differs from stored
            prefsEditor().putInt("current_audiobook_inactivity_timeout", position * 15 * 60 * 1000).apply()
        }
    }

    private fun sharedPrefs(): SharedPreferences {
        // Both reading and editing use this same private file, so values written by onItemSelected
        // are the ones applySettingsToGUI reads.
        return getSharedPreferences("viewerPreferences", MODE_PRIVATE)
    }

    private fun prefsEditor(): SharedPreferences.Editor {
        // Each call opens a new editor; callers apply it right away, which writes asynchronously.
        return sharedPrefs().edit()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        HLog.d(TAG,"New spinner value :(")
    }

    private fun openHelpForAudiobookAutoStop() {
        //TODO
    }

    companion object {
        /**
         * Prefix for this activity's HLog messages.
         */
        private const val TAG = "ARK.[ReaderSettingsActivity]"
    }

}
