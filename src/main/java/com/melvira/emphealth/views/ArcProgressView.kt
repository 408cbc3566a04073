/*
 * Draws a 300-degree progress arc: a grey track with a sweep-gradient arc over it, whose length is
 * the drawn value out of 100. setValue only stores a target, and each onDraw moves the drawn value
 * one unit toward it and invalidates again, so the arc animates frame by frame. onSizeChanged
 * clears the cached rect so the next draw rebuilds the geometry and shader. onMeasure falls back
 * to 300dp and replaces the height with the width whenever the height exceeds half the width.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import com.dylan.common.utils.Utility

class ArcProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Stroke width in pixels, replaced in init by Utility.dip2px(context, 18f); it also insets the
     * arc rect so the thick stroke and round caps stay inside the view.
     */
    private var thickness = 20f
    private val backPaint: Paint
    private val forePaint: Paint
    private var arcRect: RectF? = null
    private val backgroundColor = -0x555556
    /**
     * Gradient stops, spread evenly around the circle because no positions are passed to
     * SweepGradient.
     */
    private val foregroundColor = intArrayOf(-0x10000, -0x100, -0xff0100)
    /**
     * Span in degrees; starting at 120 degrees (clockwise from 3 o'clock), the arc ends at 60
     * degrees, leaving a 60-degree gap at the bottom.
     */
    private val arcAngle = 300
    private val maxValue = 100f
    /**
     * Value currently drawn; it starts at 0, so the first display animates up to the target.
     */
    private var nowValue = 0
    private var value = 100

    init {
        thickness = Utility.dip2px(context, 18f)
        backPaint = Paint()
        backPaint.color = backgroundColor
        backPaint.style = Paint.Style.STROKE
        backPaint.strokeWidth = thickness
        backPaint.strokeCap = Paint.Cap.ROUND
        backPaint.isAntiAlias = true

        forePaint = Paint()
        forePaint.color = foregroundColor[0]
        forePaint.style = Paint.Style.STROKE
        forePaint.isAntiAlias = true
        forePaint.strokeCap = Paint.Cap.ROUND
        forePaint.strokeWidth = thickness
    }

    fun setValue(value: Int) {
        this.value = value
        invalidate()
    }

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The rect and shader are built from the size at the first draw after a size change.
        if (arcRect == null) {
            arcRect = RectF(thickness, thickness, width - thickness, height - thickness)
            val gradient = SweepGradient(width.toFloat() / 2f, height.toFloat() / 2f, foregroundColor, null)
            val matrix = Matrix()
            // Rotating 90 degrees moves the gradient's seam from 3 o'clock to 6 o'clock, inside
            // the bottom gap, so the colours change smoothly along the visible arc.
            matrix.setRotate(90f, width.toFloat() / 2f, height.toFloat() / 2f)
            gradient.setLocalMatrix(matrix)
            forePaint.shader = gradient
        }

        canvas.drawArc(arcRect!!, 120f, arcAngle.toFloat(), false, backPaint)
        // Sweep is 300 * nowValue / 100 in float division, since maxValue is a Float; e.g.
        // nowValue 50 gives 150 degrees.
        canvas.drawArc(arcRect!!, 120f, arcAngle * (nowValue / maxValue), false, forePaint)

        // Step the drawn value one unit per frame towards the target value
        if (nowValue < value) {
            nowValue += 1
            // Each invalidate schedules one more draw, so going from 0 to 100 takes 100 frames.
            invalidate()
        } else if (nowValue > value) {
            nowValue -= 1
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        arcRect = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mWidthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val mHeightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        var widthSpec = widthMeasureSpec
        var heightSpec = heightMeasureSpec
        val mWidthSizes: Int
        val mHeightSizes: Int
        // AT_MOST and UNSPECIFIED both become an exact 300dp, ignoring any AT_MOST limit; EXACTLY
        // keeps the given size.
        if (mWidthMode == View.MeasureSpec.AT_MOST || mWidthMode == View.MeasureSpec.UNSPECIFIED) {
            mWidthSizes = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics).toInt()
            widthSpec = View.MeasureSpec.makeMeasureSpec(mWidthSizes, View.MeasureSpec.EXACTLY)
        } else {
            mWidthSizes = View.MeasureSpec.getSize(widthMeasureSpec)
        }
        if (mHeightMode == View.MeasureSpec.AT_MOST || mHeightMode == View.MeasureSpec.UNSPECIFIED) {
            mHeightSizes = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics).toInt()
            heightSpec = View.MeasureSpec.makeMeasureSpec(mHeightSizes, View.MeasureSpec.EXACTLY)
        } else {
            mHeightSizes = View.MeasureSpec.getSize(heightMeasureSpec)
        }

        // When both sizes are non-zero and the height exceeds half the width, the height is set to
        // the width: 600x400 becomes 600x600, while 600x250 keeps its height spec.
        super.onMeasure(widthSpec,
                if (mWidthSizes != 0 && mHeightSizes != 0 && mWidthSizes / 2 < mHeightSizes)
                    View.MeasureSpec.makeMeasureSpec(mWidthSizes, View.MeasureSpec.EXACTLY)
                else heightSpec)
    }
}
