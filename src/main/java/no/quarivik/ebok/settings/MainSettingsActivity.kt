/*
 * Shows the settings menu as a list of strings from a resource array and routes each tap by
 * comparing the tapped string with individual string resources. onCreate first builds a custom
 * centered title bar in the support action bar, then fills the list and installs a click listener
 * that starts the matching screen. The Dropbox entry needs a network connection. With one, it
 * prunes local Dropbox records and resolves the connect URL on the shared cached thread pool, then
 * hands the URL to an ACTION_VIEW intent. Without one, it shows a dialog whose OK button closes
 * this screen. The Up arrow also closes it.
 */
package no.quarivik.ebok.settings

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.adobe.reader.ReaderMainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import no.quarivik.ebok.AboutActivity
import no.quarivik.ebok.AccountActivity
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.arkvennaccess.RedirectsFollower
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.help.HelpViewActivity
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines

class MainSettingsActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_settings)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics

        // Inflated with no parent; the action bar receives it through setCustomView below, sized
        // by the layout params built next.
        val inflatedView = layoutInflater.inflate(R.layout.h_title_bar, null)

        // Wraps the content horizontally, fills the bar's height and centers the title bar view.
        val actionBarLayoutParams =
            ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.LightGrey3)))
            actionBar.setCustomView(inflatedView, actionBarLayoutParams)
            actionBar.setDisplayShowCustomEnabled(true)
            // disabling the default title, if present
            actionBar.setDisplayShowTitleEnabled(false)
            // disabling the default Home icon, if present
            actionBar.setDisplayShowHomeEnabled(false)
            // Shows the Up arrow in place of the hidden home icon; its taps arrive in
            // onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setIcon(android.R.color.transparent)
            actionBar.setHomeButtonEnabled(true)
        }

        // then we get the title textView
        val customTitleTextView = findViewById<TextView>(R.id.actionbar_textview)

        // and finally set some values... and because we are cool, we get them from the resources
        if (customTitleTextView != null) {
            // Runs only when the title view was found; the lookup happens after setCustomView, so
            // the title bar is already attached when it is searched.
            customTitleTextView.text = getString(R.string.settings)
        }

        val listView = findViewById<ListView>(R.id.settings_list)
        if (listView != null) {
            // Each entry of the string array becomes one row, and the click listener below matches
            // rows by this exact text, so the array entries must equal the compared string
            // resources to do anything.
            listView.adapter = ArrayAdapter<String>(
                this,
                R.layout.main_settings_list_element,
                resources.getStringArray(R.array.main_settings_list)
            )
        }

        if (listView != null) {
            listView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val clicked: Any? = listView.adapter?.getItem(position)
                    // Null or blank rows are ignored before any matching is tried.
                    if (clicked == null) return@OnItemClickListener
                    if (clicked.toString().isBlank()) return@OnItemClickListener
                    // Checks each string resource in turn; a row that matches none of them does
                    // nothing.
                    when {
                        clicked == resources.getString(R.string.main_settings_your_account) -> {
                            // This entry only logs a warning; no screen is opened.
                            HLog.w(
                                TAG,
                                "Clicked $clicked! This should not yet be implemented!"
                            )
                        }
                        clicked == resources.getString(R.string.main_settings_app_settings) -> {
                            startActivity(
                                Intent(
                                    this@MainSettingsActivity,
                                    ReaderSettingsActivity::class.java
                                )
                            )
                        }
                        clicked == resources.getString(R.string.main_settings_connect_to_dropbox) -> {
                            // The check runs on the UI thread before any work is queued; without
                            // network the else branch shows a dialog instead.
                            if (ServerAccess.isNetworkAvailable(this)) {
                                ArkLeserApplication.cachedThreadPool.execute {
                                    // Runs off the UI thread. A true result means stored Dropbox
                                    // records were removed, so the main reader screen is told to
                                    // reload the user feed when it resumes.
                                    if (LibraryDatabaseRoutines.pruneAllDropboxNacsms(this)) {
                                        // We need to re-read user feed after this
                                        ReaderMainActivity.setLoadUserFeedOnResume(true)
                                    }
                                    // Starts as the unresolved URL, so a failure while following
                                    // redirects below still leaves an address to open.
                                    var finalUrl = ServerAccess.DROPBOX_URL
                                    val application = this@MainSettingsActivity.application
                                    val arkApplication = application as ArkLeserApplication
                                    val myServerAccess = arkApplication.serverAccess
                                    // The header built by the application's shared ServerAccess is
                                    // sent along while the redirects are followed.
                                    val authHeader = myServerAccess.createAuthHeader(this)
                                    try {
                                        // Any exception, such as a network failure, leaves
                                        // finalUrl at DROPBOX_URL.
                                        finalUrl =
                                            RedirectsFollower(4).followThoseRedirects(ServerAccess.DROPBOX_URL, authHeader)
                                    } catch (e: Exception) {
                                        // Fall back to the unresolved URL
                                    }
                                    HLog.v(TAG, "About to load $finalUrl")
                                    val intentDropbox = Intent(Intent.ACTION_VIEW)
                                    intentDropbox.data = Uri.parse(finalUrl)
                                    // ACTION_VIEW leaves the choice of handler, typically a
                                    // browser, to the system.
                                    startActivity(intentDropbox)
                                }
                            } else {
                                // We absolutely need to have network connection; DROPBOX/CONNECT is useless without.
                                val alertDialogBuilder = AlertDialog.Builder(this as Context)
                                    .setMessage(R.string.dropbox_no_network)
                                    .setTitle(R.string.app_name)
                                    .setIcon(R.drawable.ark_logo_small)
                                    .setNeutralButton(
                                        android.R.string.ok
                                    ) { _, _ ->
                                        finish()
                                    }
                                // OK finishes this activity rather than only dismissing the
                                // dialog.
                                alertDialogBuilder.create().show()
                            }
                        }
                        clicked == resources.getString(R.string.main_settings_go_to_help) -> {
                            val intentHelp =
                                Intent(this@MainSettingsActivity, HelpViewActivity::class.java)
                            // HelpViewActivity receives the help menu URL under the
                            // "manifest_path" extra.
                            intentHelp.putExtra("manifest_path", ServerAccess.HELP_MENU_URL)
                            startActivity(intentHelp)
                        }
                        clicked == resources.getString(R.string.main_settings_about_ark_ebok) -> {
                            startActivity(
                                Intent(
                                    this@MainSettingsActivity,
                                    AboutActivity::class.java
                                )
                            )
                        }
                        clicked == resources.getString(R.string.main_settings_log_out) -> {
                            // The log-out row opens AccountActivity; nothing in this listener
                            // clears the session itself.
                            startActivity(Intent(this@MainSettingsActivity, AccountActivity::class.java))
                        }
                    }
                }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Handles the Up arrow enabled in onCreate by closing this screen; every other
                // item goes to the superclass.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Prefix for this activity's HLog messages.
         */
        private const val TAG = "ARK.[MainSettingsActivity]"
    }
}
