// Replacement for the author's helper library com.dylan.uiparts: the round water-wave gauge of the watch screen, drawn in code; its ratios can be animated by name.
package com.dylan.uiparts.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

class WaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circle = Path()
    private val wave = Path()
    private var showWave = false
    private var behindColor = 0x28FFFFFF
    private var frontColor = 0x3CFFFFFF
    private var borderWidth = 0
    private var borderColor = Color.TRANSPARENT

    /** The water surface, from 0 (empty) to 1 (full). */
    var waterLevelRatio = 0.5f
        set(value) { field = value; invalidate() }

    /** The wave height as a part of the view's height. */
    var amplitudeRatio = 0.05f
        set(value) { field = value; invalidate() }

    /** The horizontal phase of the waves, 0 to 1 of a wave length. */
    var waveShiftRatio = 0f
        set(value) { field = value; invalidate() }

    fun setShowWave(show: Boolean) {
        showWave = show
        invalidate()
    }

    fun setWaveColor(behind: Int, front: Int) {
        behindColor = behind
        frontColor = front
        invalidate()
    }

    fun setBorder(width: Int, color: Int) {
        borderWidth = width
        borderColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        if (showWave) {
            canvas.save()
            circle.reset()
            circle.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW)
            canvas.clipPath(circle)
            drawWave(canvas, behindColor, waveShiftRatio + 0.25f)
            drawWave(canvas, frontColor, waveShiftRatio)
            canvas.restore()
        }
        if (borderWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth.toFloat()
            paint.color = borderColor
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, paint)
        }
    }

    private fun drawWave(canvas: Canvas, color: Int, shift: Float) {
        val surface = height * (1 - waterLevelRatio)
        val amplitude = height * amplitudeRatio
        wave.reset()
        wave.moveTo(0f, height.toFloat())
        for (x in 0..width) {
            wave.lineTo(x.toFloat(), surface + amplitude * sin(2 * PI * (x.toFloat() / width + shift)).toFloat())
        }
        wave.lineTo(width.toFloat(), height.toFloat())
        wave.close()
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawPath(wave, paint)
    }
}
