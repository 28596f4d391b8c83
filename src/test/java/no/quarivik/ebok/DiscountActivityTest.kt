/*
 * Submits discount codes on fresh DiscountActivity screens and compares each dialog's message with
 * the app's string resources. The order of the three calls matters. The second submit of the same
 * code expects the "already used" answer only because the first one redeemed it for this user. The
 * unknown code gets the "does not exist" answer.
 */
package no.quarivik.ebok

import android.app.ProgressDialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Discount codes against the book service's codes, each answer with its message. */
@RunWith(RobolectricTestRunner::class)
class DiscountActivityTest : OnTheBookService() {

    @Before
    fun signIn() = logIn()

    /** Submits [code] on a fresh discount screen and gives the message it shows. */
    private fun submit(code: String): String {
        val activity = Robolectric.buildActivity(DiscountActivity::class.java).setup().get()
        // The dialog that was latest before the click is remembered, so the wait accepts only a
        // newer dialog. Progress dialogs shown while the request runs are skipped as well.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val field = activity.findViewById<EditText>(R.id.discount_code_edittext)
        field.setText(code)
        val form = field.parent as ViewGroup
        (0 until form.childCount).map(form::getChildAt).first { it is Button }.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it !is ProgressDialog } }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun aCodeCountsOnceAndUnknownCodesAreRefused() {
        assertEquals(app.getString(R.string.discount_activity_DISCOUNTCODE_OK), submit("NATTOG2024"))
        assertEquals(app.getString(R.string.discount_activity_DISCOUNTCODE_ALREADY_USED), submit("NATTOG2024"))
        assertEquals(app.getString(R.string.discount_activity_DISCOUNTCODE_DOES_NOT_EXIST), submit("INGENKODE"))
    }
}
