/*
 * Shows the about screen: onCreate sets the layout, puts a centred custom title view on a grey app
 * bar with an up arrow, then fills in the app name with its version and a build line. The build
 * line comes from getCompileTimestamp. onOptionsItemSelected turns the up arrow into back
 * navigation.
 */
package no.quarivik.ebok

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.neopixl.pixlui.components.textview.TextView
import java.text.DateFormat

class AboutActivity : AppCompatActivity() {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Fills the resource's two placeholders with the fixed number 414 and a fixed
     * epoch-millisecond instant in the locale's default date-time style, so the text never changes
     * between runs.
     */
    private fun getCompileTimestamp(): String {
        // Version code and build time of this release
        return java.lang.String.format(getString(R.string.about_thisAppBuiltOn_fill_in_appversioncode_and_timestamp),
            414, DateFormat.getDateTimeInstance().format(1634651843127L))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about)
        // Obtain the FirebaseAnalytics instance:
        firebaseAnalytics = Firebase.analytics
        // Any app bar stuff
        val actionBar = supportActionBar
        if (actionBar != null) {
            // Inflated without a parent, so the params on the next line centre it and fill the bar
            // height.
            val customActionBarLayout = layoutInflater.inflate(R.layout.h_title_bar, null)
            actionBar.setCustomView(customActionBarLayout, ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER))

            actionBar.setBackgroundDrawable(ColorDrawable(this.resources.getColor(R.color.LightGrey3)))

            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)

            actionBar.setIcon(android.R.color.transparent)
            actionBar.setHomeButtonEnabled(true)
        }
        // This view comes from the custom bar layout, so without an action bar the lookup gives
        // null and the title is skipped.
        val titleTV = findViewById<TextView>(R.id.actionbar_textview)
        if (titleTV != null) {
            titleTV.text = getString(R.string.about)
        }

        // App version
        var aboutText: String = getString(R.string.app_name)
        val versionName = "1.9.33"
        aboutText += " $versionName"
        (findViewById<View>(R.id.about_name) as android.widget.TextView).text = aboutText
        (findViewById<View>(R.id.timestamp) as android.widget.TextView).text = getCompileTimestamp()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like Back and consumes the event; other items go to the superclass.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val TAG = "ARK.[AboutActivity]"
    }
}
