// Replacement for the BGAQRCode library: reads the text of a QR code in an image through zxing core.
package cn.bingoogolapple.qrcode.zxing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File

object QRCodeDecoder {

    /** The text of the QR code in the picture at [picturePath], or null when none is found. */
    @JvmStatic
    fun syncDecodeQRCode(picturePath: String?): String? {
        val bitmap = decodePicture(picturePath ?: return null) ?: return null
        return syncDecodeQRCode(bitmap)
    }

    /** The text of the QR code in [bitmap], or null when none is found. */
    @JvmStatic
    fun syncDecodeQRCode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = mapOf(DecodeHintType.CHARACTER_SET to "utf-8", DecodeHintType.TRY_HARDER to true)
        for (binary in listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source)))) {
            try {
                return QRCodeReader().decode(binary, hints).text
            } catch (e: ReaderException) {
            }
        }
        return null
    }

    // Photos are scaled down to about 1000 pixels a side, which is plenty for a code and keeps memory small.
    private fun decodePicture(picturePath: String): Bitmap? {
        val file = File(picturePath)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > 1000) sampleSize *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
    }
}
