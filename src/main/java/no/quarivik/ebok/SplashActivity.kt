/*
 * Shows a full-screen splash, runs one-time upgrade steps, prepares storage folders and then opens
 * the next screen after a delay. onCreate compares the stored previous version code against
 * thresholds to migrate preferences, resubmit the messaging token and report the upgrade. It then
 * records the current version so those steps run only once. The delayed start is a single
 * Runnable, posted in onResume, removed in onPause, and posted again by the error dialog's OK
 * button. startNextActivity picks the help wizard, the reader or the account screen from the
 * "showWizard" preference and the login state, and then finishes the splash.
 */
package no.quarivik.ebok

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.adobe.reader.ReaderMainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

import no.quarivik.ebok.help.HelpViewActivity
import no.quarivik.ebok.notifications.MessagingService
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.StorageUtil

class SplashActivity : AppCompatActivity() {
    /**
     * Posts on the main looper. It is assigned at the end of onCreate, before onResume first uses
     * it.
     */
    private lateinit var messageHandler: Handler
    /**
     * A single instance is kept so that removeCallbacks in onPause matches the exact Runnable that
     * postDelayed queued.
     */
    private lateinit var initializer: Runnable
    /**
     * Holds the last error text shown, and is carried across instance-state save and restore.
     */
    private var errorMessage: String? = null
    /**
     * Checked in onResume so the delayed start is not queued while the dialog is visible.
     */
    private var errorDialog: AlertDialog? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
        // The no-title window feature must be requested before setContentView, which is called
        // later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        setContentView(R.layout.splashscreen)
        val myVib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        val splashImage: ImageView? = findViewById(R.id.splash_image)
        // A long press sets showWizard to 1, so the next startNextActivity opens the wizard. It
        // vibrates for 200 ms, using VibrationEffect on API 26 and later. Returning true consumes
        // the long click.
        splashImage?.setOnLongClickListener {
            val viewerPrefs = applicationContext.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
            viewerPrefs.edit().putInt("showWizard", 1).apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myVib.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                myVib.vibrate(200)
            }
            true
        }

        //Check which version was installed before this one
        val viewerPrefs = applicationContext.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        // When nothing is stored yet, the defaults apply, so a first run is treated as version
        // code 187. That is below all three thresholds, so every upgrade step runs.
        val previousVersionName = viewerPrefs.getString("VERSION_NAME", "1.9.22")
        val previousVersionCode = viewerPrefs.getInt("VERSION_CODE", 187)
        // Migration runs only for a stored code below 200. For example, 187 migrates, while 290
        // skips this and goes straight to the later checks.
        if (previousVersionCode < 200) {
            HLog.i(TAG, "Migrating preferences from default to non-default file for application preferences", true)
            migratePreferences()
        }
        // For a stored code below 290, the messaging token is fetched asynchronously. On failure
        // the exception is recorded, auto-init is enabled and the token is deleted. On success the
        // token is sent from a pooled background thread.
        if (previousVersionCode < 290) {
            Log.i(TAG, "Previous app version was $previousVersionName, so we try to update the FMC token to the server")
            val token = FirebaseMessaging.getInstance().token
            token.addOnFailureListener { e: Exception ->
                Log.i(TAG, "Firebase Messaging token wasn't found!", e)
                FirebaseCrashlytics.getInstance().recordException(e)
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                FirebaseMessaging.getInstance().deleteToken()
            }
            token.addOnSuccessListener { s: String ->
                Log.i(TAG, "Firebase Messaging token was there. Submitting to Arkvenn server.")
                ArkLeserApplication.cachedThreadPool.execute {
                    MessagingService.sendRegistrationToServer(s, this)
                }
            }
        }

        //Does this version represent an upgraded app?
        if (previousVersionCode < 414) {
            // The upgrade report runs on the shared thread pool, off the main thread, with the
            // previous code and 414.
            ArkLeserApplication.cachedThreadPool.execute {
                (application as ArkLeserApplication).serverAccess.reportAppUpgrade(
                    previousVersionCode,
                    414,
                    this
                )
            }
            // Only the log text differs between the two branches.
            if ("1.9.33" != previousVersionName) {
                Log.i(
                    TAG,
                    "Congratulations on upgrading from $previousVersionCode ($previousVersionName) to 414 (1.9.33)!"
                )
            } else {
                Log.i(TAG, "Moving from build $previousVersionCode  to 414, are we?")
            }
        }
        // Written after the checks, so every later launch reads 414 and all three threshold blocks
        // are skipped.
        viewerPrefs.edit().putString("VERSION_NAME", "1.9.33").putInt("VERSION_CODE", 414).apply()

        //Prepare a runnable for starting the following activity once the splashscreen has been shown
        doArkInitialization()
        // The delayed start is posted in onResume and cancelled in onPause, so leaving during the
        // splash does not launch the next screen.
        messageHandler = Handler(Looper.getMainLooper())
        // Assigned after doArkInitialization. This is fine because the dialog it may show uses
        // messageHandler only when OK is clicked.
        initializer = Runnable { startNextActivity() }
    }

    override fun onResume() {
        super.onResume()
        // If the storage error dialog is showing, the start waits for its OK button to post the
        // Runnable.
        if (errorDialog?.isShowing != true) {
            messageHandler.postDelayed(initializer, SPLASH_DISPLAY_TIME)
        }
    }

    /**
     * Copies every entry of the default preferences into "viewerPreferences", keeping the type,
     * unless that key already exists there. It then clears the default preferences. Both edits are
     * written asynchronously with apply.
     */
    private fun migratePreferences() {
        val viewerPrefs = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        val viewerPrefEdit = viewerPrefs.edit()
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultPrefsMap: Map<String, *> = defaultPrefs.all
        val defaultPrefEntries: Set<Map.Entry<String?, *>?> = defaultPrefsMap.entries
        for (preferenceEntry in defaultPrefEntries) {
            val name = preferenceEntry!!.key
            val value = preferenceEntry.value
            //Don't change anything that the new preferences-file already contains
            if (!viewerPrefs.contains(name)) {
                HLog.i(TAG, "Migrating $name -> $value", true)
                // A null value is stored through putString as a null string.
                if (value == null || value is String) {
                    viewerPrefEdit.putString(name, value as String?)
                } else if (value is Int) {
                    viewerPrefEdit.putInt(name, value)
                } else if (value is Boolean) {
                    viewerPrefEdit.putBoolean(name, value)
                } else if (value is Float) {
                    viewerPrefEdit.putFloat(name, value)
                } else if (value is Long) {
                    viewerPrefEdit.putLong(name, value)
                } else if (value == null || value is Set<*>) {
                    viewerPrefEdit.putStringSet(name, value as MutableSet<String?>?)
                } else {
                    Log.w(TAG, "Not Acting on this value: $value")
                }
            } else {
                HLog.d(TAG, "Skipped migration of $name since the preference exists in the new preferences-file", true)
            }
        }
        viewerPrefEdit.apply()
        // Cleared after the copy, so the source holds no entries afterward.
        defaultPrefs.edit().clear().apply()
    }

    private fun doArkInitialization() {
        val storageUtil = StorageUtil()
        // Folders are created only when the splash was launched with the launcher category. Each
        // make call's true result only triggers a log line.
        if (storageUtil.isWritable) {
            val intent = intent
            val categories = intent.categories
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                if (storageUtil.makeBookStorageFolder()) {
                    HLog.d(TAG, "Created Digital Editions Folder")
                }
                if (storageUtil.makeActivationStorageFolder()) {
                    HLog.d(TAG, "Created .adobe-digital-editions Folder")
                }
                if (storageUtil.makeThumbnailsFolder()) {
                    HLog.d(TAG, "Created Digital Editions/Thumbnails Folder")
                }
                if (storageUtil.makeTempFolder()) {
                    HLog.d(TAG, "Created Digital Editions/temp Folder")
                }
            }
        } else {
            // When storage is not writable, the dialog is shown and the delayed start waits until
            // OK is tapped.
            val mWriteError = getString(R.string.ext_storage_not_writable)
            showErrorBox(mWriteError)
        }
    }

    private fun startNextActivity() {
        val viewerPreferences = applicationContext.getSharedPreferences("viewerPreferences", MODE_PRIVATE)
        // The default of 1 means the wizard opens whenever the preference has never been set.
        val showWizard = viewerPreferences.getInt("showWizard", 1)
        val nextActivity: Intent
        nextActivity = if (1 == showWizard) {
            val intent = Intent(this, HelpViewActivity::class.java)
            intent.putExtra("manifest_path", "help/wizard-manifest.xml")
            intent.putExtra("remove_action_bar", true)
            intent
        } else if ((application as ArkLeserApplication).serverAccess.isLoggedIn) {
            Intent(this, ReaderMainActivity::class.java)
        } else {
            Intent(this, AccountActivity::class.java)
        }
        // fillIn with flags 0 copies fields from the splash's own intent into nextActivity only
        // where they are unset, and it merges the intent flags. For the wizard, the original flags
        // are restored so the launch flags do not carry over.
        val oldFlags = nextActivity.flags
        nextActivity.fillIn(intent, 0)
        if (1 == showWizard) {
            nextActivity.flags = oldFlags
        }
        startActivity(nextActivity)
        // Finishing removes the splash, so pressing back from the next screen does not return to
        // it.
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Cancels a pending start, so leaving during the splash does not launch the next screen.
        messageHandler.removeCallbacks(initializer)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(saveBundle: Bundle) {
        // Saves the last error text so onRestoreInstanceState can put it back into errorMessage.
        saveBundle.putString("lastErrorMessage", errorMessage)
        super.onSaveInstanceState(saveBundle)
    }

    override fun onRestoreInstanceState(savedBundle: Bundle) {
        super.onRestoreInstanceState(savedBundle)
        errorMessage = savedBundle.getString("lastErrorMessage")
    }

    /**
     * Returns without a dialog if the activity is destroyed or finishing. Otherwise it shows a
     * non-cancelable dialog, so only OK dismisses it, and OK then queues the delayed start.
     */
    private fun showErrorBox(errorMessage: String) {
        //Don't bother the user if the dialog can't be seen ....
        if (isDestroyed || isFinishing) {
            return
        }
        this.errorMessage = errorMessage
        errorDialog = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.general_error)
            .setMessage(errorMessage)
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                messageHandler.postDelayed(initializer, SPLASH_DISPLAY_TIME)
            }
            .show()
    }

    companion object {
        private const val TAG = "ARK.[SplashActivity]"
        /**
         * The delay is in milliseconds and is used both by onResume and by the dialog's OK button.
         */
        private const val SPLASH_DISPLAY_TIME: Long = 1000
    }
}
