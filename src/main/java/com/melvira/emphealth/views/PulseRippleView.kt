/*
 * Animates a pulsing circle. Six concentric discs shrink from full radius toward the centre and
 * restart at full size, while a background disc flickers in alpha after each restart. onMeasure
 * must run before onDraw, because it sets the size, the clip circle, the starting disc sizes and
 * the per-frame shrink step. onDraw then clips, draws the background and the discs, and schedules
 * the next frame.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.min

class PulseRippleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {
    private var viewWidth: Float = 0.0F
    private var viewHeight: Float = 0.0F
    private var maxStrokeWidth: Float = 0.0F
    private var speed = 1.0F
    private val wavePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.rgb(253, 146, 0)
    }
    private val shakePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.rgb(253, 146, 0)
    }
    private var counter = 0
    private val drawPath = Path()

    private var rippleCount = 6
    private var rippleSpacing = 16
    private val strokeWidths = FloatArray(rippleCount)

    private var running = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 6 * 16 * 2 = 192 px preferred on each side.
        val preferredSize: Int = rippleCount * rippleSpacing * 2
        val viewWidth = resolveSize(preferredSize, widthMeasureSpec)
        val viewHeight = resolveSize(preferredSize, heightMeasureSpec)
        setMeasuredDimension(viewWidth, viewHeight)
        this.viewWidth = viewWidth.toFloat()
        this.viewHeight = viewHeight.toFloat()
        maxStrokeWidth = min(this.viewWidth, this.viewHeight) / 2
        for (i in strokeWidths.indices) {
            // Staggered starting sizes. With a maximum of 96 they are 96, 80, 64, 48, 32, 16.
            strokeWidths[i] = maxStrokeWidth - maxStrokeWidth / rippleCount * i
        }
        shakePaint.strokeWidth = maxStrokeWidth
        drawPath.reset()
        drawPath.addCircle(this.viewWidth / 2, this.viewHeight / 2, maxStrokeWidth, Path.Direction.CW)
        // Each disc shrinks by one spacing in 60 frames, about 1.2 s at 20 ms per frame.
        speed = maxStrokeWidth / rippleCount / 60
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(drawPath)
        drawShake(canvas)
        drawRipple(canvas)
        if (running) {
            postInvalidateDelayed(20)
        }
    }

    private fun drawShake(canvas: Canvas) {
        if (counter++ < 24) {
            // counter is compared before the increment. Alpha is 80 - 10*|6 - counter%12|, so
            // counter 3 gives 50, 6 gives 80 and 12 gives 20. After 24 frames alpha holds at 30
            // until a disc restart zeroes counter.
            shakePaint.alpha = 80 - abs(6 - counter % 12) * 60 / 6
        } else {
            shakePaint.alpha = 30
        }
        // A radius of half the stroke width, drawn with that stroke, paints a solid disc out to
        // maxStrokeWidth.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, maxStrokeWidth / 2, shakePaint)
    }

    private fun drawRipple(canvas: Canvas) {
        for (strokeWidth in strokeWidths) {
            if (strokeWidth < 0) {
                continue
            }
            wavePaint.strokeWidth = strokeWidth
            // Alpha rises as a disc shrinks: 20 at full size, more near the centre.
            wavePaint.alpha = 20 + if (strokeWidth > maxStrokeWidth) 0 else (255 - 255 * strokeWidth / maxStrokeWidth).toInt()
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, strokeWidth / 2, wavePaint)
        }
        for (i in strokeWidths.indices) {
            strokeWidths[i] -= speed
            if (strokeWidths[i] < 0) {
                // A shrunk disc restarts at full size and restarts the background flicker.
                strokeWidths[i] = maxStrokeWidth
                counter = 0
            }
        }
    }
}
