package no.quarivik.ebok.qr

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Encodes a text as a square barcode bitmap, black on white, dimension pixels on each side.
 * format is the name of a ZXing BarcodeFormat, e.g. "QR_CODE"; the text is used as it is
 * ("TEXT_TYPE"), so bundle is not read.
 */
class QRCodeEncoder(private val data: String,
                    bundle: Bundle?,
                    type: String,
                    private val format: String,
                    private val dimension: Int) {

    @Throws(WriterException::class)
    fun encodeAsBitmap(): Bitmap {
        val matrix = MultiFormatWriter().encode(data, BarcodeFormat.valueOf(format), dimension, dimension)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
