/*
 * Draws a scrolling pulse waveform over a grid. Each sample passed to offer goes through a
 * seven-sample sliding window. The window's median is subtracted from it, and the result is
 * appended to a 125-slot display buffer that scrolls left. offer also recomputes the vertical
 * scale from the buffer's highest and lowest values and requests a redraw through postInvalidate,
 * which may be called off the UI thread. onDraw uses the buffer, the scale fields and the size
 * cached in onMeasure to draw grid lines outward from the zero level and from the horizontal
 * centre, then a filled trace of the buffered samples.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import org.jetbrains.anko.dip
import kotlin.math.abs

class PulseRateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Grid spacing is in raw pixels, not dip. Every fifth line counted from the zero level or the
     * centre gets the wider gridBorder stroke.
     */
    val gridRowCount : Int = 5
    val gridRowHeight : Int = 10
    val gridLineColor : Int = Color.parseColor("#DBDBDB")
    val gridBorderColor : Int = Color.parseColor("#DBDBDB")
    val gridBorder : Int  = 2
    val gridLineBorder : Int = 1

    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = Color.RED
        strokeJoin = Paint.Join.ROUND
    }

    private val pathPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
        color = Color.rgb(44, 196, 0)
        strokeJoin = Paint.Join.ROUND
        strokeWidth = context.dip(2).toFloat()
    }

    /**
     * Reused and reset on every draw so that onDraw allocates no path.
     */
    private val path = Path()
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0

    private val windowSize = 7
    private val halfWindow = windowSize / 2
    /**
     * Last seven raw samples, oldest at index 0, newest at the end.
     */
    private val rawDatas = IntArray(windowSize)
    /**
     * Newest value sits at the last index; only the last showDataCount slots hold data.
     */
    private val showDatas = IntArray(125)
    private var rawDataCount = 0
    private var showDataCount = 0

    // 基准点
    private var baseLine = 0
    // 值范围
    private var maxValue = 0
    private var minValue = 0

    fun offer(point: Int) {
        // 前移1位
        System.arraycopy(rawDatas, 1, rawDatas, 0, windowSize - 1)
        rawDatas[windowSize - 1] = point
        // 等于窗长后开始计算
        if (rawDataCount < windowSize) {
            rawDataCount++
            return
        }
        // 中值滤波
        val sortDatas = IntArray(windowSize)
        System.arraycopy(rawDatas, 0, sortDatas, 0, windowSize)
        // Partial selection sort: only positions 0..halfWindow are settled, which is enough to put
        // the median at index halfWindow. For example, the window 5,9,1,7,3,8,2 gives sortDatas[3]
        // = 5, and the output is 7 - 5 = 2.
        for (i in 0..halfWindow) {
            var min = i
            for (j in i + 1 until windowSize) {
                if (sortDatas[j] < sortDatas[min]) {
                    min = j
                }
            }
            val tmp = sortDatas[i]
            sortDatas[i] = sortDatas[min]
            sortDatas[min] = tmp
        }
        // 全局前移1位并偏移基线
        System.arraycopy(showDatas, 1, showDatas, 0, showDatas.size - 1)
        // The centre sample of the window minus the window median removes slow baseline drift. The
        // 125-sample display scrolls left by one.
        showDatas[showDatas.size - 1] = rawDatas[halfWindow] - sortDatas[halfWindow]
        if (showDataCount < showDatas.size) {
            showDataCount++
        }
        // 最高点和最低点计算
        val peakMax = peak { a: Int, b: Int -> a < b }
        val peakMin = peak { a: Int, b: Int -> a > b }

        // 记录容差
        val allowedDeviation = (peakMax - peakMin) / 10
        // 判断是否重绘Y轴
        if (maxValue < peakMax || minValue > peakMin
                        || abs(maxValue - peakMax) > allowedDeviation
                        || abs(minValue - peakMin) > allowedDeviation) {
            maxValue = peakMax + (allowedDeviation shl 1)
            minValue = peakMin - (allowedDeviation shr 1)
        }

        postInvalidate()
    }

    /**
     * Feeds the points in order, requesting one redraw per point.
     */
    fun offer(points: IntArray) {
        points.forEach { value ->
            offer(value)
        }
    }

    @Synchronized
    fun clear() {
        // Zeroes the values but keeps showDataCount, the raw window and the scale, so the next
        // draw shows a flat trace over the same span.
        for (i in showDatas.indices) {
            showDatas[i] = 0
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Vertical grid lines spread left and right from the horizontal centre.
        val baseLineWidth = viewWidth / 2
        // y of the zero level. With min -34, max 66 and a height of 200: 200 - 34/100*200 = 132.
        val baseLineHeight = calculateY(baseLine - minValue, maxValue - minValue, viewHeight)

        linePaint.style = Paint.Style.STROKE
        // Lines from the zero level up to the top. The index counts from the zero level, so that
        // line and every fifth one after it are thick.
        for (i in baseLineHeight downTo 0 step gridRowHeight) {
            // 每房个5个格子高亮
            if ((baseLineHeight - i) / gridRowHeight % gridRowCount == 0) {
                linePaint.strokeWidth = gridBorder.toFloat()
                linePaint.color = gridBorderColor
            } else {
                linePaint.strokeWidth = gridLineBorder.toFloat()
                linePaint.color = gridLineColor
            }

            canvas.drawLine(0F, i.toFloat(), viewWidth.toFloat(), i.toFloat(), linePaint)
        }

        // Lines from the zero level down to the bottom; the zero-level line is drawn a second time
        // here.
        for (i in baseLineHeight.until(viewHeight).step(gridRowHeight)) {
            // 每房个5个格子高亮
            if ((i - baseLineHeight) / gridRowHeight % gridRowCount == 0) {
                linePaint.strokeWidth = gridBorder.toFloat()
                linePaint.color = gridBorderColor
            } else {
                linePaint.strokeWidth = gridLineBorder.toFloat()
                linePaint.color = gridLineColor
            }

            canvas.drawLine(0F, i.toFloat(), viewWidth.toFloat(), i.toFloat(), linePaint)
        }


        for (i in baseLineWidth.until(viewWidth).step(gridRowHeight)) {
            // 每房个5个格子高亮
            if ((i - baseLineWidth) / gridRowHeight % gridRowCount == 0) {
                linePaint.strokeWidth = gridBorder.toFloat()
                linePaint.color = gridBorderColor
            } else {
                linePaint.strokeWidth = gridLineBorder.toFloat()
                linePaint.color = gridLineColor
            }

            canvas.drawLine(i.toFloat(), 0F, i.toFloat(), viewHeight.toFloat(), linePaint)
        }

        for (i in baseLineWidth downTo 0 step gridRowHeight) {
            // 每房个5个格子高亮
            if ((baseLineWidth - i) / gridRowHeight % gridRowCount == 0) {
                linePaint.strokeWidth = gridBorder.toFloat()
                linePaint.color = gridBorderColor
            } else {
                linePaint.strokeWidth = gridLineBorder.toFloat()
                linePaint.color = gridLineColor
            }

            canvas.drawLine(i.toFloat(), 0F, i.toFloat(), viewHeight.toFloat(), linePaint)
        }


        if (showDataCount > 0) {
            // Left edge of the fill. With 25 samples the first index is 100, so left = 100/125 *
            // width = 0.8 * width.
            val left = (showDatas.size - showDataCount).toFloat() / showDatas.size * viewWidth
            path.reset()
            path.moveTo(left, viewHeight.toFloat())
            for (i in (showDatas.size - showDataCount) until showDatas.size) {
                val value = showDatas[i]
                // Indices 0..124 map across the full width, so the newest sample lands on the
                // right edge.
                val x = i.toFloat() / (showDatas.size - 1) * viewWidth
                val y = calculateY(value - minValue, maxValue - minValue, viewHeight)
                path.lineTo(x, y.toFloat())
            }
            // Closing back down to the bottom-right corner lets FILL_AND_STROKE fill the area
            // under the trace.
            path.lineTo(viewWidth.toFloat(), viewHeight.toFloat())
            canvas.drawPath(path, pathPaint)
        }
    }

    private fun peak(op: (Int, Int) -> Boolean): Int {
        // With no data, both peaks are 0, which makes the tolerance 0.
        if (showDataCount < 1) {
            return 0
        }
        var peak = showDatas[showDatas.size - showDataCount]
        for (i in (showDatas.size - showDataCount) until showDatas.size) {
            if (op(peak, showDatas[i])) {
                peak = showDatas[i]
            }
        }
        return peak
    }

    /**
     * 计算值对应高度 从下到上
     */
    private fun calculateY(value: Int, region: Int, viewHeight: Int): Int {
        // A zero or negative range maps every value to y 0 (the top) instead of dividing by zero.
        if (region < 1) {
            return 0
        }
        // Flips the axis because canvas y grows downward. Values outside the range fall outside
        // the view.
        return viewHeight - (value.toFloat() / region * viewHeight).toInt()
    }


    /**
     * Returns the spec's size in every mode, including UNSPECIFIED.
     */
    private fun measureWidth(widthMeasureSpec: Int): Int {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        var result = 0
        when (mode) {
            MeasureSpec.UNSPECIFIED -> {
                result = MeasureSpec.getSize(widthMeasureSpec)
            }
            MeasureSpec.AT_MOST -> {
                result = MeasureSpec.getSize(widthMeasureSpec)
            }
            MeasureSpec.EXACTLY -> {
                result = MeasureSpec.getSize(widthMeasureSpec)
            }
        }
        return result
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        var result = 0
        when (mode) {
            MeasureSpec.UNSPECIFIED -> {
                result = MeasureSpec.getSize(heightMeasureSpec)
            }
            MeasureSpec.AT_MOST -> {
                result = MeasureSpec.getSize(heightMeasureSpec)
            }
            MeasureSpec.EXACTLY -> {
                result = MeasureSpec.getSize(heightMeasureSpec)
            }
        }
        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super records the measured dimension; the fields below only cache it for drawing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measureHeight(heightMeasureSpec)
        viewWidth = measureWidth(widthMeasureSpec)

        // Built here because the gradient spans the view height: alpha 136 at the bottom, fading
        // to 85 at the top.
        pathPaint.shader = LinearGradient(0F, viewHeight.toFloat(), 0F, 0F, Color.argb(136, 44, 196, 0),
                Color.argb(85, 44, 196, 0), Shader.TileMode.CLAMP)
    }
}
