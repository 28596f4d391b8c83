/*
 * Lets the user enter a discount code, sends it to the server off the main thread, and then shows
 * the outcome in a dialog whose OK button closes the activity. onCreate sets up the screen and
 * swaps the action bar title for a custom centered view. submitCode shows a non-cancelable
 * progress dialog and runs the blocking submit on the shared cached thread pool. Back on the UI
 * thread, it hides the dialog, turns serverAccess.lastErrorReason into a localized message, starts
 * an OPDS feed refetch and shows the message. mProgress is the only state shared by the progress
 * show and hide methods.
 */
package no.quarivik.ebok

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.neopixl.pixlui.components.textview.TextView

import no.quarivik.ebok.arkvennaccess.OpdsHandler
import no.quarivik.ebok.arkvennaccess.asynctasks.UserFeedDownloader
import no.quarivik.ebok.util.HLog

class DiscountActivity : AppCompatActivity() {
    private var mProgress: ProgressDialog? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discount)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics

        // Customise the ActionBar title
        val theActionBar = supportActionBar

        // Create the inflator
        val li = layoutInflater
        // The view is inflated with a null parent, so its size and gravity come from params when
        // it is set as the custom view.
        val v = li.inflate(R.layout.h_title_bar, null)
        // WRAP_CONTENT width, full action bar height and CENTER gravity keep the title text
        // centered in the bar.
        val params = ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        val titleText = v.findViewById<TextView>(R.id.actionbar_textview)

        titleText.text = getString(R.string.discount_activity_title)

        // supportActionBar is null when the theme has no action bar, and in that case the inflated
        // title view is never attached.
        if (theActionBar != null) {
            theActionBar.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(R.color.LightGrey3)
                )
            )

            titleText.text = getString(R.string.discount_activity_title)

            // Enabling the custom view while hiding the default title and home icon leaves only
            // the centered text and the up arrow visible.
            theActionBar.setCustomView(v, params)
            theActionBar.setDisplayShowCustomEnabled(true)
            theActionBar.setDisplayShowTitleEnabled(false)
            theActionBar.setDisplayShowHomeEnabled(false)
            theActionBar.setDisplayHomeAsUpEnabled(true)
            theActionBar.setIcon(android.R.color.transparent)
            theActionBar.setHomeButtonEnabled(true)
        }
    }

    /**
     * The View parameter lets this method serve as a click handler. The view itself is not read.
     */
    fun submitCode(ignored: View) {
        val codeEt = findViewById<EditText>(R.id.discount_code_edittext)
        // The code text is sent exactly as typed, with no trimming or length check.
        val code = codeEt.text.toString()

        showProgressDialog(resources.getString(R.string.discount_activity_submitting_your_discount_code))

        // The blocking server call runs on the pool so it does not stall the UI thread. Only the
        // UI work is posted back through runOnUiThread.
        ArkLeserApplication.cachedThreadPool.submit {
            val serverAccess = (application as ArkLeserApplication).serverAccess
            // makes the blocking call to server
            serverAccess.submitDiscountCode(code, applicationContext)

            // GO BACK TO MAIN THREAD
            runOnUiThread {
                hideProgressDialog()
                // A null lastErrorReason counts as success. Any non-null value is mapped through
                // getHumanReadableErrorMessage.
                val discountMessage = if (serverAccess.lastErrorReason != null) {
                    getHumanReadableErrorMessage(serverAccess.lastErrorReason ?: "")
                } else {
                    resources.getString(R.string.discount_activity_DISCOUNTCODE_OK)
                }
                // Retrieve the OPDS feed again (once the reason is read: the feed call resets it)
                refetchOPDS()
                showMsgBox(discountMessage)
            }
        }
    }

    /**
     * The feed download is fired and not awaited. The notifier only logs a failed update, so the
     * message box appears whatever the feed result is.
     */
    private fun refetchOPDS() {
        // Make the app re-populate the download list
        val notifier: DownloadOpdsNotifiable = object : DownloadOpdsNotifiable {
            override fun downloadCompleted(updateOK: Boolean) {
                if (!updateOK) {
                    HLog.w(TAG, "There was a problem handling the OPDS feed.")
                }
            }
        }

        val serverAccess = (application as ArkLeserApplication).serverAccess
        val opdsHandler = OpdsHandler(this, serverAccess)

        ArkLeserApplication.cachedThreadPool.submit {
            UserFeedDownloader().download(this, serverAccess, opdsHandler, notifier, "opds")
        }
    }

    /**
     * A new dialog is created only when none is held. A call made while mProgress is set is
     * ignored and leaves the old message in place.
     */
    fun showProgressDialog(message: String?) {
        if (mProgress == null) {
            mProgress = ProgressDialog(this)
            if (message != null) {
                mProgress!!.setMessage(message)
            }
            mProgress!!.setCancelable(false)
            mProgress!!.show()
        }
    }

    /**
     * mProgress is dismissed and cleared only while it is showing.
     */
    fun hideProgressDialog() {
        if (mProgress == null) {
            return
        }

        if (mProgress!!.isShowing) {
            mProgress!!.dismiss()
            mProgress = null
        }
    }

    /**
     * Pressing OK calls finish(), so both success and error results close the discount screen once
     * acknowledged.
     */
    private fun showMsgBox(errorMessage: String) {
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.app_name))
            .setMessage(errorMessage)
            .setPositiveButton(
                android.R.string.ok
            ) { _: DialogInterface?, _: Int -> finish() }
            .setIcon(R.drawable.ark_logo_small)
            .show()
    }

    /**
     * The reason is compared exactly against the known codes. For example,
     * "DISCOUNTCODE_ALREADY_USED" gives the already-used string, and any unrecognized reason falls
     * through to the DISCOUNTCODE_NULL string.
     */
    private fun getHumanReadableErrorMessage(errorMessage: String): String {
        if (errorMessage == DISCOUNTCODE_DO_NOT_EXIST) {
            return resources.getString(R.string.discount_activity_DISCOUNTCODE_DOES_NOT_EXIST)
        }
        if (errorMessage == DISCOUNTCODE_ALREADY_USED) {
            return resources.getString(R.string.discount_activity_DISCOUNTCODE_ALREADY_USED)
        }
        return if (errorMessage == DISCOUNTCODE_DATABASE_INCONSISTENCY) {
            resources.getString(R.string.discount_activity_DISCOUNTCODE_DATABASE_INCONSISTENCY)
        } else {
            resources.getString(R.string.discount_activity_DISCOUNTCODE_NULL)
        }
    }

    companion object {


        const val TAG = "ARK.[DiscountActivity]"
        /**
         * These values are matched exactly, case-sensitively, against
         * serverAccess.lastErrorReason.
         */
        private const val DISCOUNTCODE_ALREADY_USED = "DISCOUNTCODE_ALREADY_USED"
        private const val DISCOUNTCODE_DO_NOT_EXIST = "DISCOUNTCODE_DO_NOT_EXIST"
        private const val DISCOUNTCODE_DOES_NOT_EXIST = "DISCOUNTCODE_DO_NOT_EXIST"
        private const val DISCOUNTCODE_DATABASE_INCONSISTENCY =
            "DISCOUNTCODE_DATABASE_INCONSISTENCY"
        private const val DISCOUNTCODE_NULL = "DISCOUNTCODE_NULL"
    }
}
