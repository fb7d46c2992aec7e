/*
 * Stand-in (stubs/) for the QR code library, which is not served here: it encodes the text as a
 * QR code bitmap of the given size with ZXing.
 */
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QRGContents {
    object Type {
        const val TEXT = "TEXT_TYPE"
    }
}

class QRGEncoder(private val data: String, bundle: Bundle?, type: String, private val dimension: Int) {
    fun getBitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
