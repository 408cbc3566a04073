// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: the crop view of the gallery picker, an image that the user moves and zooms under a fixed focus frame.
package com.dylan.dyn3rdparts.gallerypicker.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class CropImageView(context: Context) : View(context) {
    enum class Style { RECTANGLE }

    var focusWidth = 0
    var focusHeight = 0
    var style = Style.RECTANGLE

    private var bitmap: Bitmap? = null
    private val imageMatrix = Matrix()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint().apply { color = 0xAA000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            invalidate()
            return true
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        fitImage()
        invalidate()
    }

    /** The focus frame, centred in the view and no larger than it. */
    private fun focusRect(): RectF {
        val w = if (focusWidth in 1..width) focusWidth else width * 4 / 5
        val h = if (focusHeight in 1..height) focusHeight else w.coerceAtMost(height)
        return RectF((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
    }

    /** Scales the image to cover the focus frame and centres it. */
    private fun fitImage() {
        val bitmap = bitmap ?: return
        if (width == 0 || height == 0) return
        val frame = focusRect()
        val scale = maxOf(frame.width() / bitmap.width, frame.height() / bitmap.height)
        imageMatrix.setScale(scale, scale)
        imageMatrix.postTranslate((width - bitmap.width * scale) / 2, (height - bitmap.height * scale) / 2)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, bitmapPaint) }
        val frame = focusRect()
        val mask = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(mask, maskPaint)
        canvas.drawRect(frame, framePaint)
    }

    /** The part of the image under the focus frame, scaled to outWidth x outHeight; the image's centre when the view has no size yet. */
    fun getCropBitmap(outWidth: Int, outHeight: Int): Bitmap? {
        val bitmap = bitmap ?: return null
        val out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        if (width > 0 && height > 0) {
            val frame = focusRect()
            val matrix = Matrix(imageMatrix)
            matrix.postTranslate(-frame.left, -frame.top)
            matrix.postScale(outWidth / frame.width(), outHeight / frame.height())
            canvas.drawBitmap(bitmap, matrix, bitmapPaint)
        } else {
            val side = minOf(bitmap.width, bitmap.height)
            val left = (bitmap.width - side) / 2
            val top = (bitmap.height - side) / 2
            canvas.drawBitmap(bitmap, Rect(left, top, left + side, top + side), Rect(0, 0, outWidth, outHeight), bitmapPaint)
        }
        return out
    }
}
