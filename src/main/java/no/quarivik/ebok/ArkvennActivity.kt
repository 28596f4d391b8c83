/*
 * Shows the user's customer number as digits and as a full-brightness QR code, with a section of
 * offers fetched from the server. onCreate reads the stored ID from shared preferences and draws
 * the code at once if it is there. Otherwise it downloads the user feed on the application thread
 * pool, and afterDownload draws the code or an error on the UI thread. setExtraOffers runs in both
 * cases: it fetches a JSON object on the pool, then either builds one view group per product on
 * the UI thread or hides the section. The window brightness saved in onCreate is restored in
 * onDestroy.
 */
package no.quarivik.ebok

import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import no.quarivik.ebok.arkvennaccess.OpdsHandler
import no.quarivik.ebok.arkvennaccess.asynctasks.UserFeedDownloader
import no.quarivik.ebok.qr.QRCodeEncoder
import org.json.JSONException

class ArkvennActivity : AppCompatActivity() {

    companion object {
        const val TAG: String = "ARK.[ArkvennActivity]"
    }
    /**
     * Window brightness from before setQR overrides it; restored in onDestroy.
     */
    private var originalBrightness = 0F

    /**
     * Called by the feed download, possibly from a background thread, so all view work is posted
     * to the UI thread. It rereads the stored ID instead of relying on the callback. The code
     * appears only when the download reported success and the preference now holds a non-empty
     * value; any other outcome clears the code and shows the problem text.
     */
    private val afterDownload = object: DownloadOpdsNotifiable {
        override fun downloadCompleted(updateOK: Boolean) {
            runOnUiThread {
                val iDAsString = getSharedPreferences(ArkLeserApplication.READER_SHARED_PREFS_FILE, MODE_PRIVATE).getString(ArkLeserApplication.PREF_USERS_ARK_ID, "")
                if (updateOK && !iDAsString.isNullOrEmpty()) {
                    setQR(iDAsString)
                } else {
                    setError()
                }
            }
        }
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arkvenncard)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics

        //Actionbar:
        val mCustomView = layoutInflater.inflate(R.layout.h_title_bar, null)
        // Centres the custom title view, as wide as its content and as tall as the action bar.
        val layoutParams = ActionBar. LayoutParams (ActionBar. LayoutParams . WRAP_CONTENT , ActionBar. LayoutParams .MATCH_PARENT, Gravity.CENTER )

        // Set up the actionbar title:
        val mTitleTextView = mCustomView.findViewById<TextView>(R.id.actionbar_textview)
        mTitleTextView.text = getString(R.string.qr_code)

        //Also set up the actionbar itself:
        supportActionBar?.also { actionBar ->
            actionBar.setBackgroundDrawable(ColorDrawable(this.resources.getColor(R.color.LightGrey3)))
            actionBar.setCustomView(mCustomView, layoutParams )
            actionBar.setDisplayShowCustomEnabled(true )
            actionBar.setDisplayShowTitleEnabled( false)
            actionBar.setDisplayShowHomeEnabled( false)
            actionBar.setDisplayHomeAsUpEnabled( true)
            actionBar.setIcon(android.R.color.transparent)
            actionBar.setHomeButtonEnabled(true)
        }

        // Read before the setQR call below can raise the brightness, so the saved value is the one
        // to restore.
        originalBrightness = this.window.attributes.screenBrightness

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A missing or empty ID starts a feed download on the pool thread,
        // and afterDownload then draws the QR code or the error.
        val iDAsString = getSharedPreferences(ArkLeserApplication.READER_SHARED_PREFS_FILE, MODE_PRIVATE).getString(ArkLeserApplication.PREF_USERS_ARK_ID, "")
        if (iDAsString != null && "" != iDAsString) {
            //Get the user's ID and send it off to become a QR Code:
            setQR(iDAsString)
        } else {
            val serverAccess = (this.application as ArkLeserApplication).serverAccess
            val afterDownload = afterDownload
            // The download runs off the UI thread; the handler and server client are built here on
            // the UI thread and captured by the lambda.
            val opdsHandler = OpdsHandler(this, serverAccess)

            ArkLeserApplication.cachedThreadPool.execute {
                val userFeedDownloader = UserFeedDownloader()
                userFeedDownloader.download(this@ArkvennActivity, serverAccess, opdsHandler, afterDownload, "banner")
            }
        }
        // Offers load whichever branch ran above, so the two network calls can finish in either
        // order.
        setExtraOffers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button is the up arrow enabled on the action bar; it just closes this screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)

    }

    private fun setExtraOffers() {
        // The network fetch runs on the pool; every view change is posted back to the UI thread.
        ArkLeserApplication.cachedThreadPool.execute {
            val serverAccess = (this.application as ArkLeserApplication).serverAccess
            val jsonObject = serverAccess.fetchAdsForQrCodePage(this.applicationContext)
            runOnUiThread {
                // Counts offers whose views were fully built; zero hides the section and recolours
                // the scroller.
                var howManyOffers = 0
                if (jsonObject != null) {
                    try {
                        val offersTitleView = findViewById<View>(R.id.ukens_arkvennkupp)
                        if (offersTitleView != null) {
                            val offersTitleTV = offersTitleView as TextView
                            offersTitleTV.text = jsonObject.getString("title")
                        }

                        val products = jsonObject.getJSONArray("products")
                        val arraySize = products.length()
                        if (arraySize > 0) {
                            var i = 0
                            while (i < arraySize) {
                                try {
                                    val offer = products.getJSONObject(i)
                                    // Each offer has a "title", a "description" and a "price".
                                    val offerTitle = offer.getString("title")
                                    val offerDescription = offer.getString("description")
                                    val offerPrice = offer.getString("price")

                                    // We will use a structure that has a LinearLayout that contains the title and another LinearLayout with two TextViews:
                                    // First, the outer LinearLayout:
                                    val outerLinearLayout = LinearLayout(this@ArkvennActivity)
                                    outerLinearLayout.orientation = LinearLayout.VERTICAL
                                    outerLinearLayout.setBackgroundColor(this.resources.getColor(R.color.LightGrey2))
                                    val layout = this.findViewById<LinearLayout>(R.id.extra_offers)
                                    layout.addView(outerLinearLayout)
                                    outerLinearLayout.setPadding(0, 30, 0, 0)
                                    // This cast works only because addView above gave the child
                                    // default LinearLayout.LayoutParams; a view that has not been
                                    // added has no layout params.
                                    val lp = outerLinearLayout.layoutParams as LinearLayout.LayoutParams
                                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                    outerLinearLayout.setBackgroundColor(this.resources.getColor(R.color.LightGrey2))
                                    outerLinearLayout.layoutParams = lp

                                    //Then, title:
                                    val titleTV = TextView(this@ArkvennActivity)
                                    titleTV.text = offerTitle
                                    titleTV.typeface = ArkLeserApplication.fontRegular
                                    titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                                    titleTV.setTextColor(this.resources.getColor(R.color.DarkGrey2))
                                    outerLinearLayout.addView(titleTV)

                                    val textViewLinearLayout = LinearLayout(this@ArkvennActivity)
                                    textViewLinearLayout.orientation = LinearLayout.HORIZONTAL
                                    textViewLinearLayout.layoutParams = LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                    )

                                    // now the description:
                                    val descriptionTV = TextView(this@ArkvennActivity)
                                    descriptionTV.text = offerDescription
                                    descriptionTV.typeface = ArkLeserApplication.fontRegular
                                    descriptionTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                                    descriptionTV.setTextColor(this.resources.getColor(R.color.DarkGrey2))
                                    // Weight 1 lets the description take all the width left after
                                    // the price, so a long description wraps instead of pushing
                                    // the price off screen.
                                    val descriptionTVLayoutParams = LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            1.0f
                                    )
                                    descriptionTV.layoutParams = descriptionTVLayoutParams
                                    textViewLinearLayout.addView(descriptionTV)

                                    // now the price:
                                    val priceTV = TextView(this@ArkvennActivity)
                                    priceTV.text = offerPrice
                                    priceTV.typeface = ArkLeserApplication.fontBold
                                    priceTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                                    priceTV.setTextColor(this.resources.getColor(R.color.ArkStandardOrange))
                                    priceTV.gravity = Gravity.BOTTOM
                                    // Weight 0 keeps the price at its own width; full row height
                                    // with bottom gravity lines it up with the last line of a
                                    // wrapped description.
                                    val priceTVLayoutParams = LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            0.0f
                                    )
                                    priceTV.layoutParams = priceTVLayoutParams
                                    textViewLinearLayout.addView(priceTV)

                                    outerLinearLayout.addView(textViewLinearLayout)
                                    howManyOffers++
                                } catch (e: JSONException) {
                                    // All three fields are read before any view is created, so a
                                    // bad offer adds nothing; the loop stops there and earlier
                                    // offers stay. For example, if the second of three products
                                    // lacks price, one offer is shown and howManyOffers is 1.
                                    break
                                }
                                i++
                            }
                        }
                    } catch (e: JSONException) {
                        // Only a missing or mistyped top-level title or products lands here,
                        // before any offer view exists, so the section is hidden.
                        howManyOffers = 0
                    }
                    // With at least one offer the section is shown; otherwise, including a null
                    // response, hideDeal removes it.
                    if (howManyOffers > 0) {
                        val layout = this.findViewById<LinearLayout>(R.id.extra_offers)
                        if (layout != null) {
                            layout.visibility = View.VISIBLE
                            layout.requestLayout()
                        }
                    } else {
                        hideDeal()
                    }
                } else {
                    hideDeal()
                }
                // Lays out the outer container again so the added or removed section changes the
                // scroll height.
                val wholeScreen = findViewById<View>(R.id.wholeArkvennActivityLinearLayout)
                if (wholeScreen != null) {
                    wholeScreen.requestLayout()
                }
            }
        }
    }

    /**
     * Puts back the brightness captured in onCreate, undoing the full override that setQR sets.
     */
    override fun onDestroy() {
        super.onDestroy()
        val lp = this.window.attributes
        lp.screenBrightness = originalBrightness
        this.window.attributes = lp
    }

    /**
     * Removes the offers section from layout entirely (GONE, not INVISIBLE) and colours the
     * scroller orange in its place.
     */
    private fun hideDeal() {
        val arkvennDeal = findViewById<LinearLayout>(R.id.extra_offers)
        arkvennDeal.visibility = View.GONE

        val qrcodeActivityBestDeal = findViewById<ScrollView>(R.id.arkvennActivityScroller)
        qrcodeActivityBestDeal.setBackgroundColor(this.resources.getColor(R.color.ArkStandardOrange))
    }

    /**
     * Parsing drops leading zeros, so a stored "007" shows as 7; a value that is not an int,
     * including one above 2147483647, is logged and leaves the screen unchanged.
     */
    private fun setQR(iDAsString: String) {
        val iDAsInt: Int
        try {
            iDAsInt = Integer.parseInt(iDAsString)
        } catch (e: NumberFormatException) {
            Log.w(TAG, "Wrong number format sent from server: " + e.message, e)
            return
        }

        val customerNumberDigitsView = findViewById<View>(R.id.customer_number_in_numbers)
        val customerNumberDigitsTV = customerNumberDigitsView as TextView
        customerNumberDigitsTV.text = iDAsInt.toString()

        var customerNumberString = "29990$iDAsInt"

        // IDs shorter than nine digits are left-padded with zeros to nine after the 29990 prefix:
        // 12345 has length 5, substring(5) yields 0000, giving 29990000012345. Longer IDs are
        // appended unpadded.
        if (iDAsInt.toString().length < 9) {
            val zeroes = "000000000".substring(iDAsInt.toString().length)
            customerNumberString = "29990$zeroes$iDAsInt"
        }

        // Size the QR code to the shorter side of the screen, minus a margin:
        val dpi = this.resources.displayMetrics.widthPixels
        val dpiHeight = this.resources.displayMetrics.heightPixels
        // getDimension returns pixels, so preSize is the shorter screen side minus that margin: a
        // 1080×2340 screen with a 137 px margin gives 943.
        val preSize = Math.min(dpi, dpiHeight) - this.resources.getDimension(R.dimen.fiftyDP).toInt()
        val qrCodeEncoder = QRCodeEncoder(
                customerNumberString,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                preSize)
        // Brightness goes to full only after the bitmap is set; a WriterException is logged and
        // leaves the previous image and normal brightness.
        try {
            val bitmap = qrCodeEncoder.encodeAsBitmap()
            val qrCode = findViewById<View>(R.id.qrCode)
            (qrCode as ImageView).setImageDrawable(BitmapDrawable(qrCode.getContext().resources, bitmap))
            //Make the screen go all bright:
            val layoutParams = this.window.attributes
            layoutParams.screenBrightness = BRIGHTNESS_OVERRIDE_FULL
            this.window.attributes = layoutParams
        } catch (e: WriterException) {
            Log.e(TAG, "Problem while creating a QR code bitmap!", e)
        }
    }

    /**
     * Shown when the feed download fails or leaves no ID: clears the code image and the label and
     * puts the problem text where the digits go.
     */
    private fun setError() {
        val qrCode = findViewById<View>(R.id.qrCode)
        (qrCode as ImageView).setImageBitmap(null)

        val customerNumberView = findViewById<View>(R.id.customer_number_text_with_colon)
        val customerNumberTV = customerNumberView as TextView
        customerNumberTV.text = ""

        val customerNumberDigitsView = findViewById<View>(R.id.customer_number_in_numbers)
        val customerNumberDigitsTV = customerNumberDigitsView as TextView
        customerNumberDigitsTV.setText(R.string.qr_code_problem)
    }
}
