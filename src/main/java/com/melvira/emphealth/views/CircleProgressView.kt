/*
 * Draws a circular progress ring: a gray full circle with a colored arc over it, starting at the
 * top and running clockwise in proportion to progress / maxProgress. When showDot is set and
 * progress is below 100, it also draws a dot at the arc's end. Setting either property invalidates
 * the view, and each onDraw recomputes the ring's square from the current size.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.melvira.emphealth.R
import com.yunsean.dynkotlins.extensions.dip2px

class CircleProgressView: View {
    var maxProgress: Int = 100 ; set(value) { field = value; invalidate() }
    /**
     * Values outside 0..100 are ignored, and progress keeps its old value.
     */
    var progress: Int = 100 ; set(value) { if (value in 0..100) { field = value; invalidate() } }

    private val backPaint: Paint
    private val dotPaint: Paint
    private val forePaint: Paint
    private var thickness: Float = 20f
    private var showDot: Boolean = false
    private val circleRect: RectF

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        backPaint = Paint().apply {
            this.color = 0xFFAAAAAA.toInt()
            this.style = Paint.Style.STROKE
            this.strokeWidth = thickness
            this.isAntiAlias = true
        }
        dotPaint = Paint().apply {
            this.color = 0xFFAAAAAA.toInt()
        }
        forePaint = Paint().apply {
            this.color = resources.getColor(R.color.colorPrimary)
            this.style = Paint.Style.STROKE
            this.strokeWidth = thickness
            this.isAntiAlias = true
        }
        circleRect = RectF()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Subtracting the stroke thickness keeps the stroke inside the view. With the dot shown, a
        // further 8 dp leaves room for the dot's 4 dp radius.
        var diameter = (Math.min(width, height) - thickness)
        if (showDot) diameter -= context.dip2px(8f)
        circleRect.set((width - diameter) / 2, ((height - diameter) / 2), (width + diameter) / 2, ((height + diameter) / 2))
        canvas.drawArc(circleRect, -90F, 360F, false, backPaint)
        // Integer arithmetic: progress 25 with maxProgress 100 gives 90°. A maxProgress of 0
        // throws on the division.
        canvas.drawArc(circleRect, -90F, (progress * 360 / maxProgress).toFloat(), false, forePaint)

        if (progress < 100 && showDot) {
            val pX = (width / 2).toFloat()
            val pY = (height / 2).toFloat()
            // Progress 25 gives π/2, so the sine is 1 and the dot sits at the ring's right edge,
            // at the end of a 90° arc.
            val angle = (progress * 360 / 100 * Math.PI / 180).toFloat()
            val aX = (pX + (diameter / 2) * Math.sin(angle.toDouble()))
            val aY = (pY - (diameter / 2) * Math.cos(angle.toDouble()))
            canvas.drawCircle(aX.toFloat(), aY.toFloat(), context.dip2px(4f).toFloat(), forePaint)
            canvas.drawCircle(aX.toFloat(), aY.toFloat(), context.dip2px(3f).toFloat(), dotPaint)
        }
    }
}
