package no.quarivik.ebok.customGuiComponents

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.adobe.reader.ReaderMainActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.util.HLog
import org.json.JSONException
import org.json.JSONObject

/**
 *
 * Class for enabling in-app purchases handled through Google's Play Store.
 *
 * @property purchaseProgressDialog The dialog to display during the purchase. The displayed text is continually updated.
 * @property billingClient The billing library handling the purchase connects to Google's Play Billing through this object.
 * @property billingServiceAvailable Boolean indicating if Google Play Billing and Android are interfacing
 * at the moment or not.
 *
 */



abstract class BookBuyingActivity : AppCompatActivity(), BillingClientStateListener, PurchasesUpdatedListener,
                                ConsumeResponseListener, CoroutineScope {
    companion object {

        const val PURCHASE_REQUEST_CODE = 63000
        private const val TAG = "ARK.[BookBuyingAct]"
        var purchaseInProgress: Boolean = false
        /**
         * Shared by every instance of this class for the life of the process. It holds both ARK
         * order IDs and Play purchase tokens, so that a purchase delivered twice is registered at
         * the server only once and a consume result is acted on only once. Nothing here ever
         * removes an entry.
         */
        val alreadyHandledIds: MutableSet<String> = LinkedHashSet()
    }

    private var purchaseProgressDialog: ProgressDialog? = null

    private var billingServiceAvailable = false

    /**
     * Built on first use in onCreate. This activity is the listener, so purchase results arrive in
     * onPurchasesUpdated.
     */
    val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build()
    }

    private lateinit var firebaseAnalytics:FirebaseAnalytics

    private val job: Job = Job() // For coroutines, client must cancel if creating, done in onDestroy()

    /**
     * Launched coroutines run on the main thread unless they switch, and are all children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * The purchase coroutine polls this every 10 ms and goes no further while it is true.
     */
    var inTheMidstOfSecondHalf: Boolean = false    // While true, the second half of a purchase waits before it goes on

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the FirebaseAnalytics instance
        firebaseAnalytics = Firebase.analytics

        // Connect to the Play store
        billingClient.startConnection(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched from this activity, including one waiting on a server
        // call.
        job.cancel()
        dismissPurchaseProgressDialog()
    }


    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // oneClickPurchase refuses to start unless setup returned OK. A disconnect sets this back
        // to false.
        billingServiceAvailable = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        if (!billingServiceAvailable) {
            HLog.w(TAG, "onBillingSetupFinished. Bad return code from Google! ${billingResult.responseCode}")
        }
        else {
            HLog.v(TAG, "onBillingSetupFinished. Billing service available! Result code: ${billingResult.responseCode}")
        }
    }


    override fun onBillingServiceDisconnected() {
        HLog.i(TAG, "onBillingServiceDisconnected ...")
        billingServiceAvailable = false
    }


    /**
     * Called when the Clients are notified that the purchase is completed.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        // The record written by oneClickPurchase before the billing flow started is the only link
        // from this Play purchase to the ISBN and the ARK order ID.
        val prefs = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        val storedPurchaseJson = prefs.getString("current_purchase", null)

        if (storedPurchaseJson == null) {
            Log.w(TAG, "Error purchasing. The json payload locally stored in the viewer preferences was null!")
            displayPurchaseErrorMessage(getString(R.string.purchase_error_unverified_response))
            return
        }
        val purchaseObj : JSONObject
        val isbn: String
        val arkOrderId: String

        try {
            purchaseObj = JSONObject(storedPurchaseJson)
            isbn = purchaseObj.getString("isbn")
            arkOrderId = purchaseObj.getString("ark_order_id")
        }
        catch (jsonException: JSONException) {
            HLog.w(TAG, "Error purchasing. The json payload locally stored in the viewer preferences could not be decoded: $storedPurchaseJson")
            displayPurchaseErrorMessage(getString(R.string.purchase_error_unverified_response))
            return
        }

        // This check comes after the stored record is decoded, so a missing or broken record is
        // reported even when Play reports a cancel or an error.
        if(billingResult.responseCode != BillingClient.BillingResponseCode.OK) {

            // This should only end up happening when something is unusual (NETWORK_ERROR, SERVICE_UNAVAILABLE, DEVELOPER_ERROR, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED, for example)

            Log.w(TAG, "Error purchasing: ${billingResult.debugMessage}")
            var errorMessage: String = messageForResultCode(billingResult.responseCode)
            // Codes with no specific text fall through to the general unknown text. For a purchase
            // they get the purchase-failed text instead.
            if (errorMessage == getString(R.string.purchase_general_unknown_error)) {
                errorMessage = getString(R.string.purchase_failed_unknown_error)
            }
            displayPurchaseErrorMessage(errorMessage)
            return
        }

        /*
         * The purchase object (the list of purchases, to be exact) must not be null, and it should
         * only contain one single object.
         */
        if (purchases == null || purchases.isEmpty()) {
            Log.w(TAG, "Error purchasing. The list of purchases was null or empty!")
            displayPurchaseErrorMessage(getString(R.string.purchase_error_unverified_response))
            return
        }
        else if (purchases.size != 1) {
            // This should be flagged if it happens
            Log.e(TAG, "This is supposed to be impossible. We only perform one single purchase at any given time, and now Google reports ${purchases.size} purchases to us ...")
            val arkUserId = prefs.getString("pref_users_ark_id", "(unknown user??)")
            FirebaseCrashlytics.getInstance().recordException(Exception("Several purchases at once for $arkUserId"))
        }

        val purchase:Purchase? = purchases.first()

        if (purchase == null) {
            Log.w(TAG, "Error purchasing. The given purchase was null!")
            displayPurchaseErrorMessage(getString(R.string.purchase_error_unverified_response))
            return
        }

        if (purchase != null) {

            /*
             * Only a purchase in the PURCHASED state is registered at ArkStore and then consumed.
             */
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Have the consumption accepted ...
                    if (purchaseInProgress) {
                        launch(Dispatchers.Main) {
                            setPurchaseProgressDialogMessage(getString(R.string.purchase_secondHalf))
                        }
                    }

                    launch {
                        if (inTheMidstOfSecondHalf)
                            HLog.v(TAG, "Inside co-routine; was in the midst of presenting second half of purchase")
                        while (inTheMidstOfSecondHalf)
                            delay(10)

                        // This order ID has already been registered at the server, so the purchase
                        // is only consumed again and not registered a second time.
                        if (alreadyHandledIds.contains(arkOrderId)) {
                            val consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                            billingClient.consumeAsync(consumeParams, this@BookBuyingActivity)

                            return@launch
                        }

                        // Added before the server call, so a second delivery of the same purchase
                        // that arrives during the call goes straight to consuming. The ID stays in
                        // the set even if the server call fails, so a later delivery in the same
                        // process also just consumes.
                        alreadyHandledIds.add(arkOrderId)

                        // The server call runs on the IO dispatcher, off the main thread.
                        val purchaseWasOk = withContext(Dispatchers.IO) {
                            val arkApp = (application as ArkLeserApplication)
                            arkApp.serverAccess.oneClickPurchase_secondHalf(isbn, arkOrderId, this@BookBuyingActivity, purchase.orderId)
                        }

                        // The dialog and the alerts must be touched on the main thread.
                        withContext(Dispatchers.Main) {

                            if (purchaseWasOk) {
                                ReaderMainActivity.loadUserFeedOnResume = true
                                setPurchaseProgressDialogMessage(getString(R.string.purchase_cleanup_and_fetch_item))

                                val consumeParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                // Consuming after the server has accepted the order makes the
                                // in-app product buyable again. The result arrives in
                                // onConsumeResponse.
                                billingClient.consumeAsync(consumeParams, this@BookBuyingActivity)

                                // Report successful purchase to Firebase
                                val price = purchaseObj.getLong("price_tier_price")
                                val listPrice = purchaseObj.getLong("list_price")
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE){
                                    param(FirebaseAnalytics.Param.CURRENCY, "NOK")
                                    param(FirebaseAnalytics.Param.PRICE, price)
                                    param(FirebaseAnalytics.Param.ITEM_ID, isbn)
                                    param(FirebaseAnalytics.Param.VALUE, listPrice)
                                }

                            }
                            // Have this here to make sure we should only end up here if wrong. (Better to settle for a little double code than letting 'else' eventually match something we don't want it to.)
                            else if (!purchaseWasOk) {
                                val errorMessage = (application as ArkLeserApplication).serverAccess.lastErrorReason
                                displayPurchaseErrorMessage(errorMessage)
                            }
                        }
                    }

                } // End purchase == Purchase.PurchaseState.PURCHASED
        }

    } // End fun onPurchasesUpdated


    /**
     * The bookshelf. Here we come at last
     * @param billingResult OK consumed or not
     */
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {

        HLog.v(TAG, "Consume completed as ${billingResult.responseCode}")

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            // Guards against reacting twice to the same token. It shares one set with the order
            // IDs.
            if (alreadyHandledIds.contains(purchaseToken))
                return
            alreadyHandledIds.add(purchaseToken)

            // On this path only a successful consume resets the flag and removes the stored
            // record.
            purchaseInProgress = false
            val prefs = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.remove("current_purchase")
            // Written synchronously, so the record is already gone when the library activity
            // starts.
            editor.commit()  // A bit slower than .apply(), but it is acceptable

            goToLibrary()
        }
        else {
            // The stored purchase record is left in place on this path.
            dismissPurchaseProgressDialog()

            // This is a case where a user has purchased an item and all of the purchase data resides
            // on client (device). To recover, a retry of consume is required to continue.
            // Report this to Firebase, as this should never ever happen.
            firebaseAnalytics.logEvent("purchase_not_consumed"){
                param("billing_result_response_code", billingResult.responseCode.toString())
                param("billing_result_debug_message", billingResult.debugMessage)
            }
            // Showing a dialog on a finishing activity fails with a bad window token, so it is
            // skipped.
            if (isFinishing)
                return

            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.purchase_error_consumption_failed))
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        goToLibrary()
                    }
                    .setIcon(R.drawable.ark_logo_small)
                    .show()
        }
    }




    /*
     * Fetch a string resource resolving to an error message for each error cause
     */
    private fun messageForResultCode(resultCode: Int): String {

        val stringResource = when (resultCode) {
            BillingClient.BillingResponseCode.USER_CANCELED
            -> R.string.purchase_error_user_cancelled
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
            -> R.string.purchase_error_billing_unavailable
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
            -> R.string.purchase_error_not_owned_or_unavailable
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
            -> R.string.purchase_error_billing_unavailable
            BillingClient.BillingResponseCode.ERROR
            -> R.string.purchase_error_billing_unavailable
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED
            -> R.string.purchase_error_not_owned_or_unavailable
            else -> R.string.purchase_general_unknown_error
        }
        return getString(stringResource)
    }




    /**
     * Called by an extended class when the user selects to buy a book
     * @param isbn The ISBN the user wishes to buy.
     * @param priceID The in-app product ID of the book's price, as a String.
     *                It must match an in-app product ID defined in Google Play Console,
     *                since Google will silently accept any string.
     */
    fun oneClickPurchase(isbn: String?, priceID: String?, priceTierPrice: Int, listPrice: Int) {

        // None of these guards sets purchaseInProgress. Tapping OK on their error dialog therefore
        // only resets a flag that is already false.
        if (purchaseInProgress) {
            Log.w(TAG, "Cannot purchase while purchasing!")
            return
        }
        if (!billingServiceAvailable) {
            displayPurchaseErrorMessage(getString(R.string.purchase_error_billing_service_not_initiated))
            return
        }

        if (isbn.isNullOrBlank()) {
            displayPurchaseErrorMessage(getString(R.string.purchase_error_no_isbn))
            return
        }

        if (priceID.isNullOrBlank()) {
            displayPurchaseErrorMessage(getString(R.string.purchase_error_no_price_information))
            return
        }


        val prefs = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)

        val storedPurchaseJson = prefs.getString("current_purchase", null)
        // An earlier record is only logged. It is overwritten further down once a new order ID has
        // been fetched.
        if (storedPurchaseJson != null)
            Log.e(TAG, "We seem to already have a pending purchase. Can we really go on with a purchase now? Here: $storedPurchaseJson")

        HLog.v(TAG, "##0 Wil set purchaseInProgress to TRUE and place a non-cancellable dialog on screen")

        // Keeps at most one progress dialog referenced before a new one is shown.
        dismissPurchaseProgressDialog()

        showPurchaseProgressDialog(getString(R.string.purchase_fetching_order_id))
        // Set on the main thread before the coroutine starts, so a second tap is refused at once.
        purchaseInProgress = true

        launch(Dispatchers.IO) {

            // Fetch an order ID from ArkStore
            HLog.v(TAG, "##1 Ask ArkStore about an order ID")
            val arkApp = (application as ArkLeserApplication)
            // An empty string means no order ID was obtained.
            var arkOrderId = arkApp.serverAccess.oneClickPurchase_firstHalf(this@BookBuyingActivity, isbn)

            withContext(Dispatchers.Main) {

                if (arkOrderId == "") {
                    HLog.v(TAG, "##1F. Order ID was not fetched. Purchase aborted")
                    var errorToDisplay = getString(R.string.purchase_error_invalid_order_id_from_ark)
                    // A network failure gets its own message in place of the order-ID error.
                    if (ServerAccess.ErrorCode.NO_NETWORK == arkApp.serverAccess.lastErrorCode) {
                        errorToDisplay = getString(R.string.no_network_access)
                    }

                    displayPurchaseErrorMessage(errorToDisplay)
                }
                else {
                    arkOrderId = arkOrderId as String


                    // Store what is needed to finish the second half of the purchase once
                    // Google Play Billing reports back
                    val subObject = JSONObject()
                    subObject.put("ark_order_id", arkOrderId)
                    subObject.put("isbn", isbn)
                    subObject.put("price_tier_price", priceTierPrice)
                    subObject.put("list_price", listPrice)
                    // Stored as an empty string if no user ID is saved.
                    subObject.put("ark_user_id", prefs.getString("pref_users_ark_id", ""))

                    val purchaseJson = subObject.toString()
                    HLog.v(TAG, "##2. Storing following into permanent use as of real doodz: $purchaseJson")

                    val editor = prefs.edit()
                    editor.putString("current_purchase", purchaseJson)
                    // Written synchronously so the record is on disk before the Play payment
                    // screen opens and onPurchasesUpdated can read it.
                    editor.commit()  // A bit slower than .apply(), but it is acceptable


                    // Ask Google Play for the product details
                    setPurchaseProgressDialogMessage(getString(R.string.purchase_registering_at_googles))

                    val skuList = ArrayList<String>()
                    // Already checked as not blank above, so this cannot throw.
                    skuList.add(priceID!!)
                    val skuListParams = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP)
                            .build()

                    // One billing flow is launched for each product returned. Only one product ID
                    // is asked for.
                    billingClient.querySkuDetailsAsync(skuListParams) { billingResult, skuDetailsList ->

                        if (skuDetailsList == null) {
                            Log.w(TAG, "onSkuDetailsResponse received a null object for skuDetailsList. We just return for now, but must do something here!")
                            return@querySkuDetailsAsync
                        }
                        for (skuDetails in skuDetailsList) {
                            // Launching the billing flow shows Google Play's payment screen
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build()
                            billingClient.launchBillingFlow(this@BookBuyingActivity, billingFlowParams)
                        }
                    }
                }   // End ELSE clause -- when there actually turned out to be an orderID
            } // Withcontext
        }
    }


    //________________________________________________  Helpers  ________________________________________________


    private fun goToLibrary() {

        HLog.v(TAG, "This is where we move the user to the bookshelf, changing activity. First off lets dismiss our progress")
        dismissPurchaseProgressDialog()

        HLog.v(TAG, "Then we try to ascend our last activity from being visible. Question is if it is isFinishing ...")
        if (!isFinishing) {
            HLog.v(TAG, "It isn't!? ")
            val newLibraryActivity = Intent(this, ReaderMainActivity::class.java)
            // Clears the task, so the library becomes the only activity and Back does not return
            // to the purchase screen.
            newLibraryActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(newLibraryActivity)

            HLog.v(TAG, "We ordered the user to ascend to the showcase of possession. Now lets terminate out thing.")
            finish()
        }
        else {
            HLog.v(TAG, "The darn thing must have terminated itself earlier, but too soon of course. Let me finish the rest ...")
            finish()
        }
    }


    fun dismissPurchaseProgressDialog() {
        if (purchaseProgressDialog != null) {
            HLog.v(TAG, "Had a non null purchaseProgressDialog. We dismiss it here. But not by ourselves !!!!! ...")
            purchaseProgressDialog!!.dismiss()
        }
        // Cleared even when no dialog was showing, so the next call starts fresh.
        purchaseProgressDialog = null
    }


        fun setPurchaseProgressDialogMessage(message: String?) {

        // No dialog is created or changed while the activity is finishing.
        if (!isFinishing) {

            if (purchaseProgressDialog != null) {
                // If we already have a dialog showing, it will not occur beneath but visually change the message
                purchaseProgressDialog!!.setMessage(message)
            }
            else
                showPurchaseProgressDialog(message)
        }
    }

    fun showPurchaseProgressDialog(message: String?) {

            if (isFinishing)
                return
            purchaseProgressDialog = ProgressDialog(this)
            purchaseProgressDialog!!.setMessage(message)
            purchaseProgressDialog!!.setCancelable(false)
            purchaseProgressDialog!!.show()

    }

    /**
     * purchaseInProgress goes back to false only when the user taps OK. New purchases are refused
     * while this dialog is showing.
     */
    fun displayPurchaseErrorMessage(msg: String?) {

        // Clear the progress dialog immediately
        dismissPurchaseProgressDialog()

        if (isFinishing) return

        AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    HLog.i(TAG, "Setting purchaseInProgress to FALSE due to an error")
                    purchaseInProgress = false
                }
                .setIcon(R.drawable.ark_logo_small)
                .show()
    }





    // Helper function
    @SuppressLint("ApplySharedPref")
    fun setLibraryToAudio(audio : Boolean) {

        val prefs = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // The key stores the opposite flag, so audio = true writes false.
        editor.putBoolean("BooksAsWrittenText", !audio)
        editor.apply()


    }
}
