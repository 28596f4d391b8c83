/*
 * Runs the sign-in screen and the device activation that follows a successful login. The login
 * button passes the credentials to serverAccess on a three-thread pool. A returned
 * DeviceActivationToken starts an RMSDK device-authorization workflow on the RMSDK executor. The
 * native workflow callbacks then either switch to ReaderMainActivity or go into the logout path.
 * When the user is already logged in, the same button asks for confirmation, clears local data,
 * logs out of the server and erases computer activations before redrawing the form. Activation
 * state is shared between pool threads, the RMSDK executor and the UI thread, and dialogs from
 * background work are posted through showProgressDialog, dismissProgressDialog and showMessage.
 */
package no.quarivik.ebok

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.adobe.reader.ReaderApp
import com.adobe.reader.ReaderMainActivity
import com.adobe.reader.activation.Activation
import com.adobe.reader.activation.AuthorizationFragment
import com.adobe.reader.activation.VendorIDDelegate
import com.adobe.reader.activation.VendorItem
import com.adobe.reader.rmsdk.RMSDKResManager
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam
import com.adobe.reader.rmsdk.RMSDK_API
import com.adobe.reader.rmsdk.Types
import com.adobe.reader.utils.MulticastDelegate
import com.adobe.rmsdk.android.RMSDKJavaBridge
import com.peldevo.provider.DLReaderDataCommon
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import no.quarivik.ebok.arkvennaccess.DeviceActivationToken
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil
import org.json.JSONException
import org.json.JSONObject

/**
 *  Login/logout screen, including the Adobe RMSDK device activation workflow.
 */
class AccountActivity : Activity(), VendorIDDelegate
{
    /**
     * String-constants
     */
    companion object {
        private const val TAG = "ARK." + "[AccountActivity]"
        /**
         * Request code for NewUserActivity; onActivityResult acts only on this value and logs an
         * error for any other code.
         */
        private const val NEW_USER_REQUEST = 10
    }

    /**
     * Variables
     */
    private lateinit var serverAccess: ServerAccess

    // Stays null when RMSDKJavaBridge.initialize fails; it is read later from a pool thread during
    // resource copying and rmsdk_init.
    private var rmsdkResManager: RMSDKResManager? = null

    // Shared by RMSDK initialisation, login, password reset and logout. onDestroy shuts it down,
    // so tasks already queued still run, but any later execute call on it is rejected.
    private val threadPool : ExecutorService = Executors.newFixedThreadPool(3)

    // When true, a successful activation does not go through showActivationSuccess to the library,
    // an activation error starts logout, and the negated value is passed to mActivationDelegate.
    var mActivationForOpenBook = false

    /**
     * Variables - activation
     */
    private var awHandle: Long = 0

    // Native handle of the device-authorization workflow. 0 means no workflow is held, and
    // resetAWHandles releases a non-zero handle and sets it back to 0.
    private var dawHandle:Long = 0

    private var lstVendorIds: Spinner? = null

    // continueActivation does its work only when this is non-null. Its text and txtPassword's text
    // then become the credentials sent with AUA_NEXT.
    private var txtUserName: TextView? = null

    private var txtPassword: TextView? = null

    // Built by startActivation from the login token and handed to the device workflow when it
    // reaches DAS_AUTHORIZE_DEVICE_CHOOSE_ACCOUNT.
    private var userAuth: Types.UserAuth? = null

    // Set by startOnDemandActivation and cleared on success, failure or error. While it is true, a
    // login continues the running workflow instead of starting a new one.
    private var isActivating = false

    // Set just before activation starts. continueActivation clears it on entry, so one press leads
    // to at most one AUA_NEXT.
    private var activateButtonPressed: Boolean = false

    // Guard for startActivation: a second start while this is true throws an Error instead of
    // creating new workflows.
    private var isAuthorizing: Boolean = false

    // Counts user/password prompts from the activation workflow. The first prompt is silent, later
    // ones show the incorrect-credentials text, and every start, finish or error resets it to 0.
    private var numberOfActivationAttempts: Int = 0

    // When set, final activation results and errors are reported to this delegate. When it is
    // null, an AS_SHOW_ERRORS text goes into the progress dialog instead.
    private var mActivationDelegate: AuthorizationFragment.ActivationDelegate? = null

    var mbIsActivationPartOfFulfillment: Boolean = false

    // Set when an error state arrives. The next progress state then shows no spinner and clears
    // the flag, so the error is not covered by a progress dialog.
    private var mErrorInFulfillment: Boolean = false

    private var mCurrentError: String? = null

    // Last activation outcome. It stays ACT_FAILED until a success path overwrites it.
    private var mFinishCode: AuthorizationFragment.ACTIVATION_CODE = AuthorizationFragment.ACTIVATION_CODE.ACT_FAILED

    // startActivation switches this to AW_OPEN_BOOK_LINK_ALL_ACCOUNTS. That choice selects the
    // linked-accounts progress text and turns AS_DONE into ACT_LINK_ACCOUNTS_SUCCESS followed by a
    // switch to the library.
    private var mCurrentWorkflow: Types.ACTIVATION_WORKFLOWS = Types.ACTIVATION_WORKFLOWS.AW_ON_DEMAND

    // Holds at most one progress dialog, and it is read or written only inside runOnUiThread
    // blocks.
    private var pDialog : ProgressDialog? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    // Its userId is sent back on AS_CHECK_LINK_ACCOUNTS; when this is null, the parameter is built
    // from null.
    private var mOpenBookError: Activation.OpenBookError? = null


    /**
     * Overrides
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login)

        // FLAG_SECURE blocks screenshots and hides this window's content in the recent-apps view,
        // because the screen holds a password field.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // The application object must be ArkLeserApplication, otherwise this cast throws
        // ClassCastException at startup.
        serverAccess = (application as ArkLeserApplication).serverAccess

        firebaseAnalytics = Firebase.analytics

        // Adobe RMSDK
        initializeRMSDK()

        // handleWizardStart may start the library and call finish(); setupLoginView below still
        // runs on the finishing activity.
        handleWizardStart()

        setupLoginView()
    }


    override fun onDestroy() {
        super.onDestroy()

        dismissProgressDialog()
        // Running tasks continue after shutdown, and only new submissions are refused.
        threadPool.shutdown()
    }


    /**
     * onActivityResult - We only expect one, when the user has entered a new username and password in
     *                    the new user form.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NEW_USER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                // A missing extra becomes "", which JSONObject rejects with JSONException. The
                // catch below swallows it, so nothing is filled in.
                val logindatastring = data?.getStringExtra("logindata_string") ?: ""
                try {
                    val jresp = JSONObject(logindatastring)
                    val username = jresp.optString("email", "")
                    val password = jresp.optString("password", "")
                    if (username.isNotBlank() && password.isNotBlank()) {
                        findViewById<EditText>(R.id.login_username)?.setText(username)
                        findViewById<EditText>(R.id.login_password)?.setText(password)

                        val prefs = applicationContext.getSharedPreferences("viewerPreferences", MODE_PRIVATE)
                        // Saved under the key that setupAccountFields reads, so the new address is
                        // prefilled next time.
                        prefs.edit().putString("arkUsername", username).apply()

                        // Logs in at once with the new credentials, exactly as if the login button
                        // had been pressed.
                        handleLoginButtonClick()
                    }
                } catch (e: JSONException) { /* IGNORE */ }
            }
        }
        else {
            // Only other request codes reach here; a cancelled or failed NEW_USER_REQUEST simply
            // does nothing.
            Log.e(TAG, "How could we possibly enter this function without coming from the NewUserActivity?")
        }
    }


    /**
     *   PRIVATE METHODS
     *
     */
    private fun initializeRMSDK() {
        // On failure, rmsdkResManager stays null and rmsdk_init is never called, so later RMSDK
        // calls run without initialisation.
        if (RMSDKJavaBridge.initialize(applicationContext)) {
            rmsdkResManager = RMSDKResManager(applicationContext)

            // Copying resources and rmsdk_init run on a pool thread rather than the UI thread.
            threadPool.execute {
                rmsdkResManager?.copyResourcesToCacheIfRequired()

                // Initialize RMSDK with the resource folder
                val initVal = RMSDK_API.rmsdk_init(rmsdkResManager?.getResFolderPath()?.toByteArray(Charsets.UTF_8))
                // The native return value is used as an ordinal of RET_CODE. A value outside the
                // enum's range throws ArrayIndexOutOfBoundsException on the pool thread.
                val initRetCode = Types.RET_CODE.values()[initVal]
                if (initRetCode != Types.RET_CODE.SUCCESS) {
                    // showMessage posts to the UI thread itself, so it can be called from this
                    // pool thread.
                    showMessage(getString(R.string.init_failure))
                }
            }

        } else {
            Log.e(TAG, "DARN, WE COULDN'T INITIALIZE!")
        }
    }


    private fun handleWizardStart() {
        val startingIntent = this.intent

        if (startingIntent != null) {
            // Only the first-start wizard sets this extra; other starts skip straight to the
            // normal login form.
            if (startingIntent.getBooleanExtra("wizard_flag", false)) {
                // The flag indicates that this activity was started from the
                // first startup wizard, in which case we want to set the "showWizard"
                // preference to be shown no more
                val prefs = applicationContext.getSharedPreferences("viewerPreferences", MODE_PRIVATE)
                // The wizard is switched off whether or not the user turns out to be logged in.
                prefs.edit().putInt("showWizard", 0).apply()

                if (serverAccess.isLoggedIn) {
                    HLog.w(TAG, "THIS IS WHERE WE CHECK WHETHER OR NOT THE USER'S ADOBE STUFF IS 'ACTIVATED' ...")
                    // Any activation record that is not anonymous counts as a real device
                    // activation. Anonymous-only records, or no records at all, fall through to
                    // the login form.
                    val records  = Activation.getComputerActivationRecords()
                    if (records != null && records.size > 0) {
                        HLog.v(TAG, "We have at least one activation here ...")
                        for (r in records) {
                            if (r is Activation.Record) {
                                if (!r.isAnonymous) {
                                    HLog.i(TAG, "The device seems activated, we're moving on ...")
                                    // Starts the library and finishes this screen, so Back does
                                    // not return here.
                                    startActivity(Intent(this, ReaderMainActivity::class.java))
                                    finish()
                                    return
                                }
                            }
                        }
                    }
                    HLog.w(TAG, "Well, we believe we're NOT authenticated, so let's ask for a login")
                }
            }
        }
    }

    private fun setupLoginView() {

        // Fill in the previously used username
        setupAccountFields()

        // Set up handler for the login-button
        val loginButton = findViewById<TextView>(R.id.login_button_login)
        loginButton.setOnClickListener { handleLoginButtonClick() }

        val showAboutButton = findViewById<TextView>(R.id.login_button_about)
        showAboutButton.setOnClickListener { showAboutInfo() }

        val newUserButton = findViewById<TextView>(R.id.login_button_new_user)
        newUserButton.setOnClickListener { showNewUserForm() }

        val requestResetButton = findViewById<TextView>(R.id.login_button_password_reset)
        requestResetButton.setOnClickListener {
            // The username field is trimmed and checked before any network call. An empty field
            // and a malformed address each get their own message.
            val username = findViewById<EditText>(R.id.login_username).text.toString().trim()
            if (username.isEmpty()) {
                showMessage(getString(R.string.new_password_request_no_email))
            }
            else if (! NewUserActivity.isValidEmail(username)) {
                showMessage(getString(R.string.new_user_invalid_email))
            }
            else {
                // Ship off a request about resetting the password ...
                requestPasswordReset()
            }
        }

        // Set up the view according to the logged-in-status
        setupLoginState()
    }

    private fun setupAccountFields() {
        val prefs = applicationContext.getSharedPreferences("viewerPreferences", MODE_PRIVATE)

        val previousUsername = prefs.getString("arkUsername", "")
        // The default of "" means the saved value is not null here. An empty saved value leaves
        // the field as it is rather than clearing it.
        if (previousUsername!!.isNotEmpty()) {
            findViewById<EditText>(R.id.login_username).setText(previousUsername)
        }
    }

    private fun setupLoginState() {
        val accountField = findViewById<EditText>(R.id.login_username)
        val passwordField = findViewById<EditText>(R.id.login_password)
        val loginButton = findViewById<TextView>(R.id.login_button_login)
        val loginMessage = findViewById<TextView>(R.id.login_message)
        // The whole form is built from isLoggedIn; performDeactivation calls this again to
        // redraw after logout.
        if (serverAccess.isLoggedIn) {
            // Don't allow the user to change username when he's logged in
            accountField.isEnabled = false
            accountField.isEnabled = false
            // Set the on-screen text on the login-button to "Log out"
            loginButton.setText(R.string.logout)
            // Show the logout message underneath the login-button
            loginMessage.setText(R.string.logout_message)
            // Don't show the password edit-field when you've logged in
            passwordField.visibility = View.GONE

            // The layout may lack the toKnapper row, hence the safe call. Registration buttons are
            // hidden once the user is logged in.
            val toRegisterButtons = findViewById<LinearLayout>(R.id.toKnapper)
            toRegisterButtons?.visibility = View.GONE
        } else {
            // We have to be able to set username whenever NOT logged in
            accountField.isEnabled = true
            accountField.isEnabled = true
            // Set the on-screen text on the login-button to "Log in"
            loginButton.setText(R.string.login)
            // Show the login message (with links) underneath the login button
            loginMessage.movementMethod = LinkMovementMethod.getInstance()
            // The login message is HTML with links, and LinkMovementMethod makes those links
            // clickable.
            loginMessage.text = Html.fromHtml(resources.getString(R.string.login_message))
            // Show the password edit-field when you aren't logged in yet
            passwordField.visibility = View.VISIBLE

            val toRegisterButtons = findViewById<LinearLayout>(R.id.toKnapper)
            toRegisterButtons?.visibility = View.VISIBLE
        }
    }

    private fun showAboutInfo() {
        val intent = Intent(this, AboutActivity::class.java)
        startActivity(intent)
    }

    private fun showNewUserForm() {
        val intent = Intent(this, NewUserActivity::class.java)
        startActivityForResult(intent, NEW_USER_REQUEST)
    }

    private fun requestPasswordReset() {
        val username = findViewById<EditText>(R.id.login_username).text.toString().trim()

        // The progress dialog is shown before the blocking request and dismissed on the pool
        // thread once the request returns.
        showProgressDialog(getString(R.string.new_password_request))
        threadPool.execute {

            // Blocking call; its outcome is read only from lastErrorCode and lastErrorReason
            // afterwards.
            serverAccess.requestPasswordReset(username, applicationContext)

            dismissProgressDialog()

            // The checks run in order: no network, then the fixed reason text treated as success,
            // then any other reason shown verbatim, and finally a null reason meaning success.
            if (ServerAccess.ErrorCode.NO_NETWORK == serverAccess.lastErrorCode) {
                showMessage(getString(R.string.no_network_access))
            }
            else if ("User does not exist" == serverAccess.lastErrorReason) {
                // Report success even when the user doesn't exist
                val message = getString(R.string.new_password_requested_ok).format(username)
                showMessage(message)
            }
            else if (null != serverAccess.lastErrorReason) {
                showMessage(serverAccess.lastErrorReason)
            }
            else {
                val message = getString(R.string.new_password_requested_ok).format(username)
                showMessage(message)
            }
        }
    }


    private fun handleLoginButtonClick() {

        // The button toggles: when not logged in it logs in, and when logged in it starts the
        // logout confirmation.
        if (!serverAccess.isLoggedIn) {
            val username = findViewById<EditText>(R.id.login_username).text.toString().trim()
            // The password is trimmed too, so leading or trailing spaces typed in it are not sent.
            val password = findViewById<EditText>(R.id.login_password).text.toString().trim()

            if (username.isNotBlank() && password.isNotBlank()) {
                if (! NewUserActivity.isValidEmail(username)) {
                    HLog.v(TAG, "Invalid email format entered for username ...")
                    showMessage(getString(R.string.new_user_invalid_email))
                }
                else {
                    HLog.v(TAG, "We have credentials, will attempt to log in ...")

                    /** Store the username in SharedPreferences so it is remembered next time
                     */
                    val prefs = applicationContext.getSharedPreferences("viewerPreferences", MODE_PRIVATE)
                    prefs.edit().putString("arkUsername", username).apply()

                    /**
                     *  Show the progress dialog and log in on a background thread
                     */
                    showProgressDialog(getString(R.string.logging_in))
                    // The login and activation start run off the UI thread; only dialogs are
                    // posted back.
                    threadPool.execute {
                        // This blocking network call runs on the pool thread. A null token means
                        // login failed, and the reason comes from lastErrorReason.
                        val vendorToken = serverAccess.loginAndGetActivationToken(username, password, applicationContext)
                        if (vendorToken != null) {

                            HLog.d(TAG,"Attempting to get notifications working again, after a successful login ...")
                            // Auto-init is re-enabled and the current messaging token is deleted,
                            // so that Firebase Messaging issues a fresh token.
                            FirebaseMessaging.getInstance().isAutoInitEnabled = true
                            FirebaseMessaging.getInstance().deleteToken()

                        // For testing purposes, the test account is logged in without device activation
                            if ("testaccount@store.example" == username) {
                                HLog.v(TAG, "Logged in as $username, we shall treat this account a little specially ...")
                                // This one fixed account skips RMSDK activation. Pending
                                // activation state and native handles are cleared, success is
                                // recorded, and the library opens directly.
                                isActivating = false
                                isAuthorizing = false
                                numberOfActivationAttempts = 0
                                resetAWHandles()
                                dismissProgressDialog()
                                mFinishCode = AuthorizationFragment.ACTIVATION_CODE.ACT_SUCCESS
                                switchToLibrary()
                            } else {
                                // Replaces the logging-in dialog with the activating text while
                                // the RMSDK work is queued.
                                showProgressDialog(getString(R.string.activating))
                                // The actual main line follows here ...
                                RMSDK_API.getExecutor().execute {
                                    Activation.getComputerActivationRecords()
                                    activateButtonPressed = true

                                    // A workflow already marked as running is continued with the
                                    // form's credentials; otherwise a new on-demand activation
                                    // starts from the server token.
                                    if (isActivating) {
                                        continueActivation()
                                    } else {
                                        startOnDemandActivation(username, vendorToken)
                                    }
                                }
                            }
                        }
                        else {
                            // A null token means login failed. The dialog is closed,
                            // lastErrorReason is shown, and serverAccess.logout is called with its
                            // result ignored.
                            HLog.e(TAG, "Login failed - shall show error-message and let the user re-try ...")
                            dismissProgressDialog()
                            showMessage(serverAccess.lastErrorReason)
                            serverAccess.logout(this)
                        }
                    }
                }
            }
            else {
                // Reached when either trimmed field is blank.
                showMessage(getString(R.string.blank_username_or_pw))
            }
        }
        else {
            /** Logout procedure has been started:
             *  Show warning dialog. If user confirms, log out, delete "digital editions"
             *  and reset local DB ...
             */

            runOnUiThread {
                dismissProgressDialog()
                if (!this@AccountActivity.isFinishing) {
                    // The confirmation comes before any deletion; only the positive button runs
                    // initiateLogoutProcedure. The isFinishing check keeps the dialog off a window
                    // that is closing.
                    AlertDialog.Builder(this@AccountActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.logout)
                            .setMessage(R.string.logout_warning)
                            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                            .setPositiveButton(R.string.logout) { _, _ -> initiateLogoutProcedure() }
                            .show()
                }
                else {
                    HLog.i(TAG, "Was about to show warning dialog, but is seems we're finishing this activity ...")
                }
            }
        }
    }

    // Synchronized on the activity. It marks activation as running and resets the attempt counter
    // before startActivation, which takes the same lock again.
    @Synchronized
    fun startOnDemandActivation(username: String, token: DeviceActivationToken)
    {
        isActivating = true
        numberOfActivationAttempts = 0

        startActivation(username, token)
    }

    private fun switchToLibrary() {
        HLog.i(TAG, "switchToLibrary() making new ReaderMainActivity ...")
        // The static flag makes ReaderMainActivity reload the user's feed when it next resumes.
        ReaderMainActivity.loadUserFeedOnResume = true
        dismissProgressDialog()
        val intent = Intent(this, ReaderMainActivity::class.java)
        startActivity(intent)
        // Called from pool threads, the RMSDK executor and workflow callbacks as well as the UI
        // thread; finish() removes this screen from the back stack.
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to ReaderMainActivity in a fresh task
            val newIntent = Intent(this, ReaderMainActivity::class.java)

            // NEW_TASK together with CLEAR_TASK discards the current task, so Back never lands on
            // an older library instance.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            if (!serverAccess.isLoggedIn)
            {
                // Logged out: tell ReaderMainActivity to simply finish
                HLog.v(TAG, "Not logged in. Finish, return.")
                // When logged out, the library is told through this extra to finish, so Back
                // leaves the app.
                newIntent.putExtra("simply_finish", true)
            }
            this.startActivity(newIntent)
            finish()

            // Consumed
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    // Each sample title is taken as a file name directly under the documents directory. A missing
    // file just makes delete() return false, which is not checked.
    private fun removeDownloadedSamples(sUtil: StorageUtil) {
        val allTitles = LibraryDatabaseRoutines.getAllSampleBooks(this)
        for (title in allTitles) {
            val path = "${ReaderApp.getDocumentsDirectory()}/${title}"
            val file = File(path)
            file.delete()   // Ignore the value returned
        }
    }

    private fun cleanupDigitalEditions(sUtil: StorageUtil) {
        val folder = sUtil.getBookStorageFolder()
        val listAllFiles = ReaderMainActivity.getBooksInDirectory(folder)
        HLog.v(TAG, "Deleting secured files ...")
        for (file in listAllFiles) {
            // Only .acsm and .nacsm files are removed; all other files in the book folder are
            // kept. Failed deletions are logged but do not stop the loop.
            if (file.name.endsWith(".acsm") || file.name.endsWith(".nacsm")) {
                if (!file.delete()) {
                    Log.w(TAG, "Failed to delete file: ${file.name}")
                }
            }
        }
    }

    private fun emptyLocalDB() {
        HLog.v(TAG, "Will empty local DB tables ...")
        // Each delete passes a null selection, which by the usual content-provider convention
        // removes every row of that table.
        contentResolver.delete(DLReaderDataCommon.Books.getContentURI(this), null, null)
        HLog.v(TAG, "... BOOKS ...")
        contentResolver.delete(DLReaderDataCommon.BookParams.getContentURI(this), null, null)
        HLog.v(TAG, "... BOOK_PARAMS ...")
        contentResolver.delete(DLReaderDataCommon.EnklAlerts.getContentURI(this), null, null)
        HLog.v(TAG, "... ENKL_ALERTS ...")
        contentResolver.delete(DLReaderDataCommon.Bookmarks.getContentURI(this), null, null)
        HLog.v(TAG, "... BOOKMARKS ...")
        contentResolver.delete(DLReaderDataCommon.ReadingLocations.getContentURI(this), null, null)
        HLog.v(TAG, "... READING_LOCATIONS ...")
    }

    private fun performDeactivation() {
        // Activations are erased on the RMSDK executor, and the form is redrawn afterwards on the
        // UI thread.
        RMSDK_API.getExecutor().execute {
            // Deactivate Adobe activations ...
            if (Activation.computerHasActivations(booleanArrayOf(false))) {
                // This erases all computer activations
                Activation.eraseComputerActivations()
            }

            // Switch on the UI-thread again
            runOnUiThread {
                dismissProgressDialog()
                // Refills the saved username; setupLoginState then switches the form back to its
                // logged-out layout.
                setupAccountFields()
                setupLoginState()
            }
        }
    }

    private fun initiateLogoutProcedure() {
        // Local cleanup runs before the server logout, so stored data is removed even when the
        // server call then fails.
        showProgressDialog(getString(R.string.logging_out))

        threadPool.execute {

            // Delete notification-token in SharedPreferences
            val prefs = getSharedPreferences("viewerPreferences", MODE_PRIVATE)
            // Removes the stored notification value under F_D_ID and deletes the Firebase
            // installation; the returned task is not awaited.
            prefs.edit().remove("F_D_ID").apply()

            FirebaseInstallations.getInstance().delete()

            // Delete downloads
            val storageUtil = StorageUtil()
            removeDownloadedSamples(storageUtil) // this removes the sample books
            cleanupDigitalEditions(storageUtil)

            // Clean local DB
            emptyLocalDB()

            ReaderMainActivity.loadUserFeedOnResume = true
            // dropDropbox runs while the server session still exists, before logout is called.
            serverAccess.dropDropbox(this)

            HLog.v(TAG, "Will disconnect from ARK API ...")
            // A false return picks a message: network loss first, then the server's reason, or a
            // generic text with a fixed code.
            if (!serverAccess.logout(this)) {
                if (ServerAccess.ErrorCode.NO_NETWORK == serverAccess.lastErrorCode) {
                    showMessage(getString(R.string.no_network_access))
                }
                else {
                    val logoutErrorReason = serverAccess.lastErrorReason
                    // A null reason and the literal text "null" both lead to the generic message
                    // with the second code.
                    if (logoutErrorReason != null && "null" != logoutErrorReason) {
                        // An empty reason, or one that is only a NullPointerException name after
                        // trimming control characters, is replaced by the generic message; any
                        // other reason is shown as it is.
                        if (logoutErrorReason.isEmpty() || logoutErrorReason.trim({ it <= ' ' }).equals("java.lang.NullPointerException", ignoreCase = true)) {
                            showMessage(getString(R.string.logout_failed_generic_message) + " Feilkode: F920")
                        } else {
                            showMessage(logoutErrorReason)
                        }
                        HLog.v(TAG, "Logout failed")
                    } else {
                        Log.w(TAG, "Logout failed, but reason is null!")
                        showMessage(getString(R.string.logout_failed_generic_message) + " Feilkode: P915-N")
                    }
                }
            }
            else {
                // A true return with isLoggedIn still set shows the generic failure and skips
                // deactivation. Activations are erased only when the session is really gone.
                if (serverAccess.isLoggedIn) {
                    // Something went wrong
                    Log.v(TAG, "Funny... we still seem to have a logintoken from the arkvenn server ...")
                    showMessage(getString(R.string.logout_failed_generic_message))
                } else {
                    // Logout succeeded
                    performDeactivation()
                }
            }
        }
    }


    /**
     *   Adobe RMSDK activation
     */
    @Synchronized
    private fun continueActivation()
    {
        HLog.v(TAG, "continueActivation()")
        // It proceeds only once per button press, and only when the username field exists.
        // Otherwise the call does nothing.
        if (activateButtonPressed && txtUserName != null)
        {
            activateButtonPressed = false

            HLog.v(TAG, "Interactivation, continuing")
            userAuth = Types.UserAuth().also {
                it.username = txtUserName!!.getText().toString()
                it.password = txtPassword!!.getText().toString()
                // The selected spinner item must be a VendorItem; its method becomes the auth
                // provider.
                it.authprovider = (lstVendorIds!!.selectedItem as VendorItem).method
            }

            // Credentials can be sent only to a live workflow; after resetAWHandles, awHandle is 0
            // and this just logs an error.
            if (awHandle != 0L)
            {
                if (!txtUserName!!.getText().toString().equals("") && !txtPassword!!.getText().toString().equals(""))
                {
                    val params = RMSDKWrapperCallbackParam()
                    params.objectVal = userAuth
                    RMSDK_API.activations_updateState(awHandle, Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), params, null)
                }
                else
                {
                    // Blank fields are reported through the non-cancelable progress dialog rather
                    // than an alert.
                    showProgressDialog(getString(R.string.STRING_USERNAME_PASSWORD_INCORRECT))
                }
            }
            else
            {
                Log.e(TAG, "continueActivation(): Invalid activation workflow handle: $awHandle")
            }
        }
    }

    @Synchronized
    private fun startActivation(user:String, token: DeviceActivationToken)
    {
        HLog.v(TAG, "startActivation - show dialog")
        showProgressDialog(getString(R.string.activating))
        // Every activation started here uses the link-all-accounts workflow, which changes the
        // progress text and the AS_DONE handling in ActivationWorkflowCallback.
        mCurrentWorkflow = Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS
        if (isAuthorizing) {
            throw Error("We are in the midst of authorizing!")
        }
        else  {
            isAuthorizing = true
        }

        // Releases handles from any earlier attempt before new workflows are created, so at most
        // one of each handle is held.
        resetAWHandles()

        awHandle = RMSDK_API.activations_createWorkflow(ActivationWorkflowCallback())
        // The server token stands in for the password and its vendorId for the auth provider. The
        // device callback sends this object back when asked to choose an account.
        userAuth = Types.UserAuth().also {
            it.username = user
            it.password = token.authToken
            it.authprovider = token.vendorId
        }


        // Uses device provider 0 and its device 0. A zero handle at either step means no device is
        // available; only an error is logged and no device workflow starts.
        val devProvHndl = RMSDK_API.deviceProvider_getProvider(0)
        if (devProvHndl != 0L ) {
            val devHndl = RMSDK_API.deviceProvider_getDevice(devProvHndl, 0)
            if (devHndl != 0L) {
                dawHandle = RMSDK_API.activations_createDeviceWorkflow(devHndl, DeviceActivationWorkflowCallback())
                val params = RMSDKWrapperCallbackParam().also { it.objectVal = userAuth }
                // Starts device authorisation; further progress arrives through
                // DeviceActivationWorkflowCallback.
                RMSDK_API.activations_startWorkflowForDevice(dawHandle, Types.DEVICE_ACTIVATION_WORKFLOWS.DAW_AUTHORIZE_DEVICE.numVal)
            }
            else {
                Log.e(TAG, "Well, well, well ... Our device handle wasn't much to brag about, was it?")
            }
        }
        else {
            Log.e(TAG, "Well, well, well ... Our device provider handle wasn't much to brag about, was it?")
        }
    }

    @Synchronized
    private fun resetAWHandles()
    {
        // Each handle is released once and then zeroed, so calling this again does nothing.
        if (awHandle != 0L)
        {
            RMSDK_API.activations_releaseWorkflow(awHandle)
            awHandle = 0
        }
        if (dawHandle != 0L)
        {
            RMSDK_API.activations_releaseDeviceWorkflow(dawHandle)
            dawHandle = 0
        }
    }

    @Synchronized
    private fun showActivationSuccess()
    {
        // Clears the running, authorising and attempt state before the dialogs change, so a
        // following login starts a fresh workflow.
        isActivating = false
        isAuthorizing = false
        numberOfActivationAttempts = 0

        Activation.getComputerActivationRecords(true)
        runOnUiThread {
            dismissProgressDialog()
            // The activated text and the switch to the library happen only for a plain login;
            // fulfilment or open-book activations stay on this screen.
            if (!this.mbIsActivationPartOfFulfillment && !mActivationForOpenBook) {
                showProgressDialog(getString(R.string.STRING_DEVICE_ACTIVATED))
                switchToLibrary()
            }
        }
    }


    /**
     *   Progress dialog handling
     *
     */
    private fun showProgressDialog(text: String?) {
        // Always posts to the UI thread. Any existing dialog is dismissed first, and a null text
        // therefore only closes the current one.
        runOnUiThread {
            if (pDialog != null) {
                pDialog!!.dismiss()
            }
            if (text != null)
            {
                // No dialog is created for a finishing activity; setCancelable(false) keeps Back
                // from closing it.
                if (!this@AccountActivity.isFinishing) {
                    pDialog = ProgressDialog(this).also {
                        it.setMessage(text)
                        it.setCancelable(false)
                        it.show()
                    }
                }
            }
        }
    }

    private fun dismissProgressDialog()
    {
        // Posted to the UI thread like showProgressDialog, so calls from both keep their order.
        // Clearing pDialog makes a second dismiss do nothing.
        runOnUiThread {
            if (pDialog != null)
            {
                pDialog!!.dismiss()
                pDialog = null
            } else { /* Was already null */ }
        }
    }

    private fun showMessage(message: String?) {

        runOnUiThread()
        {
            // Null or empty messages are dropped silently, as are messages arriving while the
            // activity finishes.
            if (message != null && message.isNotEmpty()) {
                if (!this@AccountActivity.isFinishing) {
                    val view = TextView(this)
                    view.setPadding(50, 50, 50, 50)
                    val s = SpannableString(message)
                    // Phone numbers in the text become tappable links.
                    Linkify.addLinks(s, Linkify.PHONE_NUMBERS)
                    view.text = s
                    view.movementMethod = LinkMovementMethod.getInstance()

                    // Any progress dialog is closed first so it does not sit over the message.
                    dismissProgressDialog()
                    AlertDialog.Builder(this).apply {
                        setTitle(getString(R.string.app_name))
                        setView(view)
                        setPositiveButton(android.R.string.ok, null)
                        setIcon(R.drawable.ark_logo_small)
                        show()
                    }
                }
            }
        }
    }


    /**
     *
     *  Callbacks
     *
     */
    inner class DeviceActivationWorkflowCallback() : MulticastDelegate()
    {
        /**
         * Synchronized on this callback object, not on the activity, so it does not exclude the
         * activity's synchronized methods.
         */
        @Synchronized
        override fun invoke(cb1: Int, p1: Long, p2: Any?, p3: Any?)
        {
            var cbData = p2 as RMSDKWrapperCallbackParam?
            var otherData = p3 as RMSDKWrapperCallbackParam?
            var dawUserAction: Int

            // cb1 is used as an ordinal into DEVICE_ACTIVATION_STATE; p1 is the device workflow
            // handle the reply is sent to.
            var deviceState = Types.DEVICE_ACTIVATION_STATE.values()
            HLog.v(TAG, "DeviceActivationWorkflowCallback: " + deviceState[cb1])
            when (deviceState[cb1])
            {
                // The workflow asks for an account: it is answered with DAUA_NEXT and the userAuth
                // built in startActivation.
                Types.DEVICE_ACTIVATION_STATE.DAS_AUTHORIZE_DEVICE_CHOOSE_ACCOUNT->
                {
                    dawUserAction = Types.DEVICE_ACTIVATION_USER_ACTION.DAUA_NEXT.getNumVal()
                    val user = RMSDKWrapperCallbackParam(userAuth)
                    RMSDK_API.activations_updateStateForDevice(p1, dawUserAction, user, null)
                }
                // All three success states are handled alike. State and handles are cleared, a
                // Firebase LOGIN event with method "email" is logged, and the library opens.
                Types.DEVICE_ACTIVATION_STATE.DAS_SHOW_COMPUTER_DEVICE_AUTHORIZING_SUCCESS,
                Types.DEVICE_ACTIVATION_STATE.DAS_SHOW_DEVICE_AUTHORIZING_SUCCESS,
                Types.DEVICE_ACTIVATION_STATE.DAS_DONE ->
                {
                    isActivating = false
                    isAuthorizing = false
                    numberOfActivationAttempts = 0
                    this@AccountActivity.resetAWHandles()
                    mFinishCode = AuthorizationFragment.ACTIVATION_CODE.ACT_SUCCESS

                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN) {
                        param(FirebaseAnalytics.Param.METHOD, "email")
                    }

                    switchToLibrary()
                }
                // Both error states record the error text, clear the activation state, and then
                // show a message and log out on the UI thread.
                Types.DEVICE_ACTIVATION_STATE.DAS_SHOW_COMPUTER_AUTHORIZING_ERROR,
                Types.DEVICE_ACTIVATION_STATE.DAS_SHOW_DEVICE_AUTHORIZING_ERROR ->
                {
                    mErrorInFulfillment = true
                    numberOfActivationAttempts = 0
                    mCurrentError = cbData?.stringVal

                    isActivating = false
                    isAuthorizing = false

                    runOnUiThread {
                        // With no error text and a parameter that prints as zero with six
                        // decimals, in either comma or dot style, the too-many-activations text is
                        // formatted with a fixed argument. Otherwise the error text, or the
                        // parameter's string, is shown.
                        val string = if (mCurrentError == null && (cbData.toString() == "0,000000" || cbData.toString() == "0.000000")) {
                            String.format(this@AccountActivity.resources.getString(R.string.ACT_TOO_MANY_ACTIVATIONS), "12\u00A034\u00A056\u00A078")
                        } else {
                            mCurrentError ?: "$cbData"
                        }
                        HLog.v(TAG, "Activation failed: $string")
                        showMessage("Activation failed: $string")

                        mFinishCode = AuthorizationFragment.ACTIVATION_CODE.ACT_FAILED
                        // A failed device activation always ends with a full logout, so the user
                        // is not left logged in without an activated device.
                        initiateLogoutProcedure()
                    }
                }
                else -> HLog.v(TAG, "Unrecognized activation state: " + deviceState[cb1])
            }
        }
    }

    inner class ActivationWorkflowCallback() : MulticastDelegate()
    {
        /**
         * Synchronized on the callback instance. UI work that touches shared state below locks the
         * activity explicitly.
         */
        @Synchronized
        override fun invoke(cb1: Int, p1: Long, p2: Any?, p3: Any?)
        {
            var cbData = p2 as RMSDKWrapperCallbackParam?
            var otherData = p3 as RMSDKWrapperCallbackParam?

            val state = Types.ACTIVATION_STATE.values()
            // cb1 is used as an ordinal into ACTIVATION_STATE; a value outside its range throws
            // before any state is handled.
            val newState = state[cb1]

            HLog.v(TAG, "ActivationWorkflowCallback: $newState")


            // Both progress states show a spinner. The text depends on mCurrentWorkflow, unless an
            // error arrived just before.
            if (newState === Types.ACTIVATION_STATE.AS_SHOW_PROGRESS ||
                newState === Types.ACTIVATION_STATE.AS_SHOW_LINK_ACCOUNTS_PROGRESS) {
                runOnUiThread {
                    synchronized (this@AccountActivity) {
                        if (!mErrorInFulfillment) {
                            val message = if (mCurrentWorkflow === Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS) {
                                getString(R.string.STRING_CHECK_FOR_LINKED_ACCOUNTS_PROGRESS)
                            } else {
                                getString(R.string.STRING_ACTIVATION_PROGRESS)
                            }
                            this@AccountActivity.showProgressDialog(message)
                        }
                        else {
                            mErrorInFulfillment = false
                        }
                    }
                }
            }

            // An error state records the text, then on the UI thread sets ACT_FAILED, logs out for
            // fulfilment or open-book activations, and reports the error.
            if (newState === Types.ACTIVATION_STATE.AS_SHOW_ERRORS) {
                mErrorInFulfillment = true
                numberOfActivationAttempts = 0
                mCurrentError = cbData?.stringVal

                runOnUiThread {
                    dismissProgressDialog()
                    mFinishCode = AuthorizationFragment.ACTIVATION_CODE.ACT_FAILED
                    if (this@AccountActivity.mbIsActivationPartOfFulfillment ||
                        this@AccountActivity.mActivationForOpenBook) {
                        // We had an error, so log out and deactivate the device
                        this@AccountActivity.initiateLogoutProcedure()
                    }

                    if (mActivationDelegate != null) {
                        mActivationDelegate!!.activationCallbackWithError(
                                mCurrentError, false, !mActivationForOpenBook, mFinishCode)
                    } else {
                        this@AccountActivity.showProgressDialog(mCurrentError)
                    }
                }
            }

            // Three credential prompts share one path. Attempt 0 prompts silently and becomes 1;
            // the next prompt shows the incorrect-credentials text and becomes 2, then
            // continueActivation resends the form's values.
            if ((newState === Types.ACTIVATION_STATE.AS_USER_PASSWORD) ||
                (newState === Types.ACTIVATION_STATE.AS_ANON_USER_PASSWORD) ||
                (newState === Types.ACTIVATION_STATE.AS_OPEN_BOOK_USER_PASSWORD)) {
                runOnUiThread {
                    dismissProgressDialog()
                    // Show errors only if there is more than one attempt
                    if (numberOfActivationAttempts > 0)
                    {
                        this@AccountActivity.showProgressDialog(getString(R.string.STRING_USERNAME_PASSWORD_INCORRECT))
                    }
                    numberOfActivationAttempts++
                    HLog.v(TAG, "numberOfActivationAttempts incremented: " + numberOfActivationAttempts)
                    continueActivation()
                }
            } else if (newState === Types.ACTIVATION_STATE.AS_NEED_ACTIVATION) {
                // A need-activation state is answered with AUA_NEXT and no parameters.
                RMSDK_API.activations_updateState(awHandle, Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), null, null)
            } else if ((newState === Types.ACTIVATION_STATE.AS_FAILED) ||
                      (newState === Types.ACTIVATION_STATE.AS_DONE))  {
                // AS_FAILED and AS_DONE both end the workflow. Flags and handles are cleared
                // before the UI update, so awHandle is 0 for any later state.
                isActivating = false
                isAuthorizing = false
                numberOfActivationAttempts = 0
                this@AccountActivity.resetAWHandles()
                runOnUiThread {
                    dismissProgressDialog()
                    if (newState === Types.ACTIVATION_STATE.AS_FAILED) {
                        this@AccountActivity.showMessage(getString(R.string.general_activation_error))
                        HLog.v(TAG, "Activation failed - we will log out the user ...")
                        this@AccountActivity.initiateLogoutProcedure()
                    }
                }

                // AS_DONE maps to ACT_SUCCESS and AS_FAILED to ACT_FAILED. In the
                // link-all-accounts workflow, success is refined to ACT_LINK_ACCOUNTS_SUCCESS and
                // the library opens.
                mFinishCode = if (newState === Types.ACTIVATION_STATE.AS_FAILED)
                                  AuthorizationFragment.ACTIVATION_CODE.ACT_FAILED
                              else
                                  AuthorizationFragment.ACTIVATION_CODE.ACT_SUCCESS
                if (mCurrentWorkflow === Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS) {
                    HLog.v(TAG, "mFinishCode = $mFinishCode")
                    if (mFinishCode === AuthorizationFragment.ACTIVATION_CODE.ACT_SUCCESS) {
                        mFinishCode = AuthorizationFragment.ACTIVATION_CODE.ACT_LINK_ACCOUNTS_SUCCESS
                        switchToLibrary()
                    }
                }

                // The delegate receives the final code with no error text and the negated
                // open-book flag.
                if (mActivationDelegate != null)  {
                    mActivationDelegate!!.activationCallbackWithError(null, false, !mActivationForOpenBook, mFinishCode)
                }
            } else if (newState === Types.ACTIVATION_STATE.AS_SHOW_SUCCESS) {
                // A plain login goes through showActivationSuccess; fulfilment or open-book
                // activations go straight to the library. Either way the delegate is told
                // ACT_SUCCESS.
                runOnUiThread {
                    if (!this@AccountActivity.mbIsActivationPartOfFulfillment &&
                        !this@AccountActivity.mActivationForOpenBook) {
                        this@AccountActivity.showActivationSuccess()
                    } else {
                        this@AccountActivity.switchToLibrary()
                    }

                    mFinishCode = AuthorizationFragment.ACTIVATION_CODE.ACT_SUCCESS
                    if (mActivationDelegate != null) {
                        mActivationDelegate!!.activationCallbackWithError(null, false, !mActivationForOpenBook, mFinishCode)
                    }
                }
            } else if (newState === Types.ACTIVATION_STATE.AS_CHECK_LINK_ACCOUNTS) {
                // The open-book error's userId is sent with AUA_NEXT to the activation workflow so
                // it can check linked accounts.
                val params = RMSDKWrapperCallbackParam(mOpenBookError?.userId)
                RMSDK_API.activations_updateState(awHandle, Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), params, null)
            }
        }
    }


    // VendorIDDelegate
    override fun onSuccess() {
        // Vendor items loaded; the progress dialog is closed.
        HLog.d(TAG, "loadVendorItems success!")
        dismissProgressDialog()
    }

    override fun onError(errorMessage: String?) {
        // Vendor-loading errors are logged and shown; showMessage ignores a null or empty text.
        Log.e(TAG, "*** loadVendorItems error: $errorMessage")
        showMessage(errorMessage)
    }

}
