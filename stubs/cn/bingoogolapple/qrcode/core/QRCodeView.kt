// Replacement for the BGAQRCode library: the scanner view, a stand-in over the camera (a device) that decodes the images it is given.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder

abstract class QRCodeView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onScanQRCodeOpenCameraError()
    }

    private var delegate: Delegate? = null
    private var spotting = false
    private var scanRectShown = false
    private val scanRectPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 4f
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    // There is no camera here: the camera calls do nothing.
    fun startCamera() {}

    fun stopCamera() {
        spotting = false
    }

    fun startSpot() {
        spotting = true
    }

    fun showScanRect() {
        scanRectShown = true
        invalidate()
    }

    fun onDestroy() {
        spotting = false
        delegate = null
    }

    /** Decodes the picture at [path] as a camera frame: while spotting, the delegate gets its text (null if none) and spotting stops. */
    fun decodeQRCode(path: String) = decode { QRCodeDecoder.syncDecodeQRCode(path) }

    /** Decodes [bitmap] as a camera frame, as [decodeQRCode] with a path does. */
    fun decodeQRCode(bitmap: Bitmap) = decode { QRCodeDecoder.syncDecodeQRCode(bitmap) }

    private fun decode(reader: () -> String?) {
        if (!spotting) return
        Thread {
            val result = reader()
            Handler(Looper.getMainLooper()).post {
                if (spotting) {
                    spotting = false
                    delegate?.onScanQRCodeSuccess(result)
                }
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!scanRectShown) return
        val side = minOf(width, height) * 2 / 3f
        val left = (width - side) / 2
        val top = (height - side) / 2
        canvas.drawRect(left, top, left + side, top + side, scanRectPaint)
    }
}
