/*
 * A custom view that draws a stack of horizontal bars, one per row: a gray rounded track with a
 * gradient bar on top whose length follows that row's value. setLines supplies the row count and
 * values, and setHeight supplies the row height in dp. Both call requestLayout and invalidate.
 * onMeasure stores the width that onDraw uses for right-aligned text. onDraw shifts the canvas
 * down row by row and draws the track, the bar, an index-and-time label and a marker on every row
 * whose value equals the list minimum.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.timeUtil
import com.yunsean.dynkotlins.extensions.dip2px
import com.yunsean.dynkotlins.extensions.px2dip

class AutoRoundedRectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {
    /**
     * Values per row. When this is non-null, onDraw reads index i for every i below rows, so the
     * list must hold at least rows entries or get throws.
     */
    private var dataList: List<Int>? = null
    /**
     * Written only in onMeasure. onDraw reads it for setMeasuredDimension and to right-align the
     * marker text.
     */
    private var viewWidth: Int = 0

    /**
     * Stroke width in pixels, set in init and then recomputed from rowHeight on every onDraw.
     */
    private var thickness = 20f
    private var lineWidthPercent: Float = 1f
    private var backColor = -592651
    /**
     * While true, the track is drawn beneath each bar. No shown code changes it.
     */
    private var backLineFlag = true

    private var foregroundColor = Color.RED
    private val maxValue = 100f
    private var internalWord = "132"
    private var internalWordColor = Color.BLACK
    private var rightWordColor = -0x666667
    /**
     * Row height in dp, multiplied by rows to get the total height.
     */
    private var rowHeight = 40
    private var rows = 0

    private val backPaint = Paint()
    private val internalWordPaint = Paint()
    private val rightWordPaint = Paint()
    private val forePaint = Paint()
    init {
        thickness = dip2px(context, 18f).toFloat(); // 线宽,

        backPaint.color = backColor
        backPaint.style = Paint.Style.STROKE// 空心矩形
        backPaint.strokeWidth = thickness
        backPaint.strokeCap = Paint.Cap.ROUND              //设置线冒样式，这里为圆形线冒
        // 开启抗锯齿
        backPaint.isAntiAlias = true

        internalWordPaint.color = internalWordColor
        internalWordPaint.style = Paint.Style.FILL_AND_STROKE
        internalWordPaint.isAntiAlias = true
        internalWordPaint.strokeCap = Paint.Cap.ROUND
        internalWordPaint.strokeJoin = Paint.Join.ROUND
        internalWordPaint.strokeWidth = 2f
        // onDraw resets textSize before any text is drawn, so this value is never used for
        // drawing.
        internalWordPaint.textSize = dip2px(context, (thickness - 3)).toFloat()

        rightWordPaint.color = rightWordColor
        rightWordPaint.style = Paint.Style.FILL_AND_STROKE
        rightWordPaint.isAntiAlias = true
        rightWordPaint.strokeCap = Paint.Cap.ROUND
        rightWordPaint.strokeJoin = Paint.Join.ROUND
        rightWordPaint.strokeWidth = 1f
        rightWordPaint.textSize = dip2px(context, 10f).toFloat()//px（像素）

        forePaint.color = foregroundColor
        forePaint.style = Paint.Style.STROKE
        forePaint.isAntiAlias = true
        forePaint.strokeCap = Paint.Cap.ROUND              //设置线冒样式，这里为圆形线冒
        forePaint.strokeWidth = thickness
    }

    /**
     * rows sets the loop count in onDraw independently of list's size. requestLayout lets
     * onMeasure recompute the unspecified-height case.
     */
    fun setLines(rows: Int, list: List<Int>) {
        dataList = list
        this.rows = rows
        requestLayout()
        invalidate()
    }

    /**
     * Changes the dp height of every row, which drives the stroke thickness, text size and line
     * position in onDraw.
     */
    fun setHeight(h: Int) {
        rowHeight = h
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        logUtil.show("rows:" + rows)
        // The height covers all rows at rowHeight dp each. For example, 40 dp × 3 rows gives 120 dp.
        val measuredH = dip2px(context, (rowHeight * (rows)).toFloat())
        setMeasuredDimension(viewWidth, measuredH)
        // The stroke fills most of the row. For example, rowHeight 40 gives 35 dp.
        thickness = dip2px(context, (rowHeight - 5).toFloat()).toFloat()
        // Translations add up on the canvas. Row 0 is not shifted, and each later row moves down a
        // further rowHeight dp, so every row draws at the same local y.
        for (i in 0 until rows) {
            if (i == 0) {
                canvas.translate(0f, dip2px(context, 0f).toFloat())
            } else {
                canvas.translate(0f, dip2px(context, rowHeight.toFloat()).toFloat())
            }
            // The fraction is the value divided by 600, held between 0.1 and 1. For example, 300
            // gives 0.5, 30 gives 0.05 raised to 0.1, and 900 gives 1.5 lowered to 1. A null list
            // gives 0, which becomes 0.1.
            lineWidthPercent = dataList?.get(i)?.div(600.0)?.toFloat() ?: 0f
            logUtil.show("lineWidthPercent:" + lineWidthPercent)
            if (lineWidthPercent < 0.1) {
                lineWidthPercent = 0.1f
            } else if (lineWidthPercent > 1) {
                lineWidthPercent = 1f
            }
            logUtil.show("lineWidthPercent2:" + lineWidthPercent)

            forePaint.color = foregroundColor
            forePaint.strokeWidth = thickness
            backPaint.strokeWidth = thickness
            if (backLineFlag) {
                backPaint.color = backColor
                // The line sits at rowHeight minus 5 dp. Starting at x = thickness keeps the round
                // cap, which juts out thickness/2, inside the view.
                canvas.drawLine(thickness, dip2px(context, (rowHeight - 5).toFloat()).toFloat(),
                        (width - thickness), dip2px(context, (rowHeight - 5).toFloat()).toFloat(), backPaint)
            }

            // 线性渐变
            val shader = LinearGradient(thickness, dip2px(context, (rowHeight - 5).toFloat()).toFloat(), (width - thickness) * lineWidthPercent, dip2px(context, (rowHeight - 5).toFloat()).toFloat(), -0x2153, -0x5B00, Shader.TileMode.MIRROR)
            forePaint.shader = shader
            // The bar's end scales the track's right end, not its span. For example, with width
            // 1000 px, thickness 100 px and fraction 0.5, the bar runs from 100 to 450.
            canvas.drawLine(thickness, dip2px(context, (rowHeight - 5).toFloat()).toFloat(), (width - thickness) * lineWidthPercent, dip2px(context, (rowHeight - 5).toFloat()).toFloat(), forePaint)
            logUtil.show(internalWord)
            // Text size is the stroke thickness in dp minus 16. For example, a 35 dp stroke gives
            // 19 dp text.
            internalWordPaint.textSize = dip2px(context, (px2dip(context, thickness) - 16).toFloat()).toFloat()
            internalWordPaint.color = internalWordColor
            internalWordPaint.strokeWidth = 1f

            rightWordPaint.textSize = dip2px(context, (px2dip(context, thickness) - 16).toFloat()).toFloat()

            if (dataList != null) {
                // Adding a quarter of the font height to the baseline brings the text down toward
                // the stroke's centre line.
                val fontHeight = internalWordPaint.fontMetrics.descent - internalWordPaint.fontMetrics.ascent
                // The label starts at the bar's left edge and shows the row number and the value
                // formatted by timeUtil.
                canvas.drawText("   " + (i + 1) + "          " + timeUtil.secToTime2(dataList!![i]),
                        thickness,
                        dip2px(context, (rowHeight - 5).toFloat()) + fontHeight / 4,
                        internalWordPaint)
                // Equality with the minimum marks every row tied for the smallest value, not only
                // the first one.
                if (dataList?.get(i) == dataList?.minOrNull()) {
                    canvas.drawText("最快      ",
                            viewWidth - rightWordPaint.measureText("最快      "),
                            dip2px(context, (rowHeight - 5).toFloat()) + fontHeight / 4,
                            rightWordPaint)
                }
            }
        }
    }

    private var viewHeight: Int = 0
    
    /**
     * super supplies default dimensions. Only an UNSPECIFIED height is replaced, by rows ×
     * rowHeight dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measureHeight(heightMeasureSpec)
        viewWidth = measureWidth(widthMeasureSpec)

        // When the parent gives no height limit, the view asks for rowHeight × rows dp.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(viewWidth, dip2px(context, (rowHeight * rows).toFloat()))
        }
    }

    /**
     * AT_MOST and EXACTLY take the spec size. Any other mode falls back to rows × rowHeight dp.
     */
    private fun measureHeight(heightMeasureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        val specSize = MeasureSpec.getSize(heightMeasureSpec)
        var result = 0

        when (specMode) {
            MeasureSpec.AT_MOST -> result = MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.EXACTLY -> result = MeasureSpec.getSize(heightMeasureSpec) // match_parent , accurate
            else -> result = dip2px(context, (rowHeight * rows.toFloat()))//  不指定尺寸的情况下的自动尺寸
        }
        return result
    }

    /**
     * All three modes return the spec size, so under UNSPECIFIED the width is whatever size the
     * spec carries, possibly 0.
     */
    private fun measureWidth(widthMeasureSpec: Int): Int {
        val specModeW = MeasureSpec.getMode(widthMeasureSpec)
        val specSizeW = MeasureSpec.getSize(widthMeasureSpec)
        var result = 0
        when (specModeW) {
            MeasureSpec.AT_MOST -> result = MeasureSpec.getSize(widthMeasureSpec)
            MeasureSpec.EXACTLY -> result = MeasureSpec.getSize(widthMeasureSpec) // match_parent , accurate
            MeasureSpec.UNSPECIFIED -> result = specSizeW
        }
        return result
    }
}
