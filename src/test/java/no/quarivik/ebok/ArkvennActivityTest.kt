/*
 * Checks the customer card screen after logging in. It waits until the customer number and the
 * offers have loaded, then compares the number, reads the QR code's bitmap back into text with
 * ZXing, and checks the weekly offer line.
 */
package no.quarivik.ebok

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArkvennActivityTest : OnTheBookService() {

    @Test
    fun cardShowsTheCustomerNumberFromTheFeedItsQrCodeAndTheOffers() {
        logIn()
        val activity = Robolectric.buildActivity(ArkvennActivity::class.java).setup().get()
        val number = activity.findViewById<TextView>(R.id.customer_number_in_numbers)
        val offers = activity.findViewById<LinearLayout>(R.id.extra_offers)
        waitUntil { number.text.isNotEmpty() && offers.childCount > 1 } // the offers come after the layout's title
        assertEquals("100001", number.text.toString())

        // The QR image must be a square whose side is the shorter screen dimension minus the
        // fiftyDP dimension. For example, a 320 by 470 pixel screen with a 50 px dimension gives a
        // 270 by 270 bitmap.
        val qr = (activity.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        val metrics = activity.resources.displayMetrics
        val side = minOf(metrics.widthPixels, metrics.heightPixels) - activity.resources.getDimension(R.dimen.fiftyDP).toInt()
        assertEquals(listOf(side, side), listOf(qr.width, qr.height))
        // getPixels with a stride of side copies the square row by row into an ARGB array. The
        // luminance source, the hybrid binarizer and QRCodeReader then decode it. decode throws
        // when no code is found, so an unreadable image fails the test instead of reaching the
        // text comparison.
        val pixels = IntArray(side * side).also { qr.getPixels(it, 0, side, 0, 0, side, side) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))).text
        assertEquals("29990000100001", text)

        assertEquals("Ukens Arkvenn-tilbud: 20 % rabatt", activity.findViewById<TextView>(R.id.ukens_arkvennkupp).text)
    }
}
