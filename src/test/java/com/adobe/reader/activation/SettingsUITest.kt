/*
 * Robolectric tests that drive the settings screen through its views and dialogs, with the pending
 * activation calls completed by InTheReader.sdkDone(). Each click is followed by idling the main
 * looper, so dialogs and queued work appear before the next assertion. authorize signs in and
 * confirms the activation dialog, and okOnDialog checks a dialog's message before pressing its
 * positive button, so each step waits on the one before it.
 */
package com.adobe.reader.activation

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.adobe.reader.AppStates
import com.adobe.reader.InTheReader
import com.adobe.reader.rmsdk.RMSDK_API
import no.quarivik.ebok.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsUITest {

    /**
     * Carrying both annotations, JUnit runs this before and after every test, so no activation
     * leaks between tests and each test opens the screen unauthorized.
     */
    @Before
    @After
    fun noActivations() {
        RMSDK_API.activations_eraseComputerActivations()
    }

    /**
     * Unauthorized: the version shows and auto-download is off and cannot be turned on. A vendor
     * ID sign-in through the SDK authorizes the device, which the settings then list with
     * auto-download allowed; deauthorizing needs the password and removes the authorization, or
     * erases it on this device alone.
     */
    @Test
    fun vendorIdSignInAuthorizesAndDeauthorizingRemovesIt() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable.
        val activity = Robolectric.buildActivity(SettingsUI::class.java).setup().get()
        assertEquals(activity.getString(R.string.STRING_VERSION, "stand-in 1.0"), activity.findViewById<TextView>(R.id.lblVersion).text.toString())
        assertFalse(activity.findViewById<SwitchCompat>(R.id.autoDownload).isEnabled)

        authorize(activity)
        assertTrue(activity.findViewById<TextView>(R.id.lblAuthorize).text.contains("ola@example.com"))
        val autoDownload = activity.findViewById<SwitchCompat>(R.id.autoDownload)
        assertTrue(autoDownload.isEnabled)
        // The switch is enabled now, and its click must reach the shared app state.
        autoDownload.performClick()
        assertTrue(AppStates.sharedAppStates().getIsAutoDownloadEnabled())

        // With the device authorized, the same button opens the deauthorize form instead of the
        // sign-in form.
        activity.findViewById<Button>(R.id.btnAuthorize).performClick()
        idle()
        activity.findViewById<Button>(R.id.continueBtn).performClick()
        // Continuing with an empty password shows this error and goes no further.
        assertEquals(activity.getString(R.string.STRING_DEAUTH_PASSWORD_ERROR), activity.findViewById<TextView>(R.id.passwordError).text.toString())
        activity.findViewById<EditText>(R.id.userPassword).setText("hemmelig1")
        activity.findViewById<Button>(R.id.continueBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        okOnDialog(R.string.DEAUTH_SUCCESS_DESC)
        assertEquals(activity.getString(R.string.STRING_AUTH), activity.findViewById<Button>(R.id.btnAuthorize).text.toString())
        assertFalse(activity.findViewById<SwitchCompat>(R.id.autoDownload).isEnabled)
        // The activation records read back empty, so the authorization is removed and not just
        // hidden.
        assertTrue(Activation.getComputerActivationRecords(true).isEmpty())

        // Erased on this device only: no password asked.
        authorize(activity)
        activity.findViewById<Button>(R.id.btnAuthorize).performClick()
        idle()
        // Ticking this box picks erasing on this device alone and disables the password field.
        activity.findViewById<CheckBox>(R.id.checkbox_password).performClick()
        assertFalse(activity.findViewById<EditText>(R.id.userPassword).isEnabled)
        activity.findViewById<Button>(R.id.continueBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The erased message differs from the deauthorized one, which tells the two paths apart.
        okOnDialog(R.string.DEAUTH_ERASED_DESC)
        assertEquals(activity.getString(R.string.STRING_AUTH), activity.findViewById<Button>(R.id.btnAuthorize).text.toString())
        assertTrue(Activation.getComputerActivationRecords(true).isEmpty())
    }

    /**
     * A touch on the vendor list loads it under a progress box: without a network the box closes
     * again, and leaving the screen while the list loads is no crash.
     */
    @Test
    fun theVendorListsLoadEndsWithoutANetworkAndMayOutliveTheScreen() {
        val activity = Robolectric.buildActivity(SettingsUI::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnAuthorize).performClick()
        idle()
        val vendors = activity.findViewById<Spinner>(R.id.lstVendorIds)
        // The current network info is kept for the second touch, and null makes the manager report
        // no active network.
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        // An ACTION_UP at 0,0 is the touch that starts loading the vendor list.
        vendors.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        InTheReader.sdkDone()
        // Without a network the load ends and its progress box is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(manager).setActiveNetworkInfo(network)
        vendors.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        InTheReader.sdkDone(thenIdle = false)
        // The looper is idled only after this pop, so what the load queued runs once the screen is
        // gone.
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
        // The authorize button showing again means the activity came back to its settings view.
        assertTrue(activity.findViewById<Button>(R.id.btnAuthorize).isShown)
    }

    /** Signs in with a vendor ID from the authorize button; the SDK completes it. */
    private fun authorize(activity: SettingsUI) {
        activity.findViewById<Button>(R.id.btnAuthorize).performClick()
        idle()
        activity.findViewById<EditText>(R.id.txtUserName).setText("ola@example.com")
        activity.findViewById<EditText>(R.id.txtPassword).setText("hemmelig1")
        activity.findViewById<Button>(R.id.btnActivate).performClick()
        // sdkDone completes the pending activation, after which the success dialog must be up.
        InTheReader.sdkDone()
        okOnDialog(R.string.STRING_DEVICE_ACTIVATED)
    }

    /**
     * Asserts the latest alert shows this message, then presses its positive button and idles so
     * the code behind that button runs.
     */
    private fun okOnDialog(message: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(dialog.context.getString(message), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Runs every task queued on the main looper, which Robolectric leaves pending until asked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
