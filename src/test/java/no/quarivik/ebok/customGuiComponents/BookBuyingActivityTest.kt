/*
 * Tests the one-click buy on BookDetailsActivity after logging in. buyNattoget fetches the book's
 * metadata, opens the details screen for it and taps the buy button. ownsNattoget checks whether
 * the user's OPDS feed now lists the ISBN. PaidBilling.set switches the billing outcome between
 * unpaid and paid, and it is reset to unpaid after each test.
 */
package no.quarivik.ebok.customGuiComponents

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import com.adobe.reader.ReaderMainActivity
import com.android.billingclient.api.PaidBilling
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.R
import no.quarivik.ebok.bookshelves.BookRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** One-click buy from the details screen; Play Billing is the stand-in, the order check the book service's. */
@RunWith(RobolectricTestRunner::class)
class BookBuyingActivityTest : OnTheBookService() {

    @Before
    fun setUp() {
        logIn()
        BookBuyingActivity.purchaseInProgress = false   // as in a new process
    }

    @After
    fun tearDown() {
        PaidBilling.set(false)
    }

    private fun buyNattoget(): BookDetailsActivity {
        val entry = offMain { app.serverAccess.getMetadataForISBN(app, NATTOG) }!!
        val activity = Robolectric.buildActivity(BookDetailsActivity::class.java, Intent(app, BookDetailsActivity::class.java)
            .putExtra("book_record", BookRecord.fromJson(entry) as Parcelable)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()   // the billing connection is set up
        activity.findViewById<View>(R.id.button_one_click_buy).performClick()
        return activity
    }

    private fun ownsNattoget() = offMain { app.serverAccess.getUserFeed(app, "opds") }!!.contains(NATTOG)

    @Test
    fun unpaidBuysNothingAndSaysSo() {
        val activity = buyNattoget()

        // A ProgressDialog is also an AlertDialog, so the wait passes over it and waits for the
        // showing result box.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog && it.isShowing } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.purchase_error_user_cancelled), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the neutral button and idling must leave purchaseInProgress false, with no book
        // added to the feed and no screen started.
        assertFalse(BookBuyingActivity.purchaseInProgress)
        assertFalse(ownsNattoget())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun paidOrderIsCheckedByTheServerAndTheBookJoinsTheFeed() {
        PaidBilling.set(true)
        val activity = buyNattoget()

        // A paid buy ends by starting ReaderMainActivity; the looper is run until that start is
        // recorded.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ReaderMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ownsNattoget())
        // No current_purchase may be left in viewerPreferences once the order has been handled.
        assertNull(activity.getSharedPreferences("viewerPreferences", 0).getString("current_purchase", null))
    }

    private companion object {
        const val NATTOG = "9788203000041"
    }
}
