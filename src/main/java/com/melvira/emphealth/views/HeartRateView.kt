/*
 * Draws a scrolling waveform over a grid, fed one sample or a batch at a time. Callers push values
 * through offer into dataQueue. A java.util.Timer runs HeartTask every 200 ms, which moves to the
 * UI thread, shifts each queued value into the fixed-size showDatas window, refits minValue and
 * maxValue and requests a redraw. onDraw then maps the last dataCount samples to pixels with
 * calculateY. When a tick finds the queue empty the task cancels itself, so the next offer
 * schedules a new one through publishJob; clear stops the timer altogether.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.abs

class HeartRateView : View {
    private var heartTask: HeartTask? = null
    private val path: Path = Path()
    private val dataQueue: LinkedBlockingDeque<Int> = LinkedBlockingDeque()
    private var timer: Timer? = null
    private val paint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = -0x10000
        strokeJoin = Paint.Join.ROUND
    }
    var lineBorder: Int = context.dip(2)
    /**
     * GridRow line Count
     */
    var gridRowCount = 5
    /**
     * Grid line border
     */
    var gridBorder = 2
    /**
     * Grid line height
     */
    var gridRowHeight = 10
    /**
     * GridRow line border
     */
    var gridLineBorder = 1
    /**
     * Base line
     */
    var baseLine = 2000
    /**
     * Max values you want
     */
    private var maxValue = 4096
    /**
     * Min values you want
     */
    private var minValue = 0
    /**
     * Points per second
     */
    var frequency = 0
        /**
         * Setting frequency resizes the window to showSeconds * frequency samples, drops what was
         * shown and restarts the timer task; with the defaults of 3.0 s and 250 points per second
         * the window holds 750 samples.
         */
        @Synchronized
        set(value) {
            field = value
            showDatas = IntArray((showSeconds * value).toInt())
            dataCount = 0
            publishJob()
        }
    /**
     * Show second count
     */
    var showSeconds = 0f
        set(value) {
            field = value
            // Changing showSeconds resizes and empties the window the same way but does not
            // restart the task.
            showDatas = IntArray((value * frequency).toInt())
            dataCount = 0
        }

    /**
     * Both setters run here, before showDatas and dataCount are initialised further down; those
     * later initialisers then rebuild the window from the values set here.
     */
    init {
        frequency = 250
        showSeconds = 3.0f
    }

    /**
     * Values line color
     */
    var heartColor = -0x10000
    /**
     * GridRow line color
     */
    var gridLineColor = Color.parseColor("#DBDBDB")
    /**
     * Grid border line color
     */
    var gridBorderColor = Color.parseColor("#DBDBDB")
    /**
     * Speed, must not be negative
     */
    var speed = 0f
        set(value) {
            // A negative value throws before anything changes; any accepted value restarts the
            // timer task through publishJob.
            if (value < 0f) throw RuntimeException("Attributes heartSpeed Can Not < 0 ")
            field = value
            publishJob()
        }

    init {
        speed = 1.0f
    }

    /**
     * Cache point data array
     */
    private var showDatas = IntArray((showSeconds * frequency).toInt())
    /**
     * Viewed correct data counts
     */
    private var dataCount = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    private var viewHeight: Int = 0
    private var viewWidth: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measureHeight(heightMeasureSpec)
        viewWidth = measureWidth(widthMeasureSpec)
        path.moveTo(0f, viewHeight.toFloat())
    }

    /**
     * Replaces the running task with a fresh HeartTask on the shared Timer, creating the Timer if
     * clear has dropped it; the task fires at once and then every 200 ms. Synchronized so that
     * cancelling and replacing heartTask happen as one step.
     */
    @Synchronized
    private fun publishJob() {
        heartTask?.cancel()
        heartTask = HeartTask().also {
            (timer ?: Timer().also { timer = it }).scheduleAtFixedRate(it, 0, 200)
        }
    }

    @Synchronized
    fun offer(point: Int) {
        dataQueue.offer(point)
        // A null heartTask means the previous task found the queue empty and stopped itself, or
        // clear ran, so a new one is needed to drain this point.
        if (heartTask == null)
            publishJob()
    }

    fun offer(points: IntArray) {
        points.forEach {
            dataQueue.offer(it)
        }
        if (heartTask == null)
            publishJob()
    }

    /**
     * Copies points into the start of the window, cutting off extra points or zero-filling the
     * remaining slots; dataCount is left unchanged, so onDraw still draws only the last dataCount
     * slots.
     */
    @Synchronized
    fun setData(points: IntArray) {
        if (points.size <= showDatas.size) {
            System.arraycopy(points, 0, showDatas, 0, points.size)
            if (points.size < showDatas.size)
                (points.size until showDatas.size).forEach {
                    showDatas[it] = 0
                }
        } else {
            System.arraycopy(points, 0, showDatas, 0, showDatas.size)
        }
        postInvalidate()
    }

    /**
     * Stops the timer and its thread; a later offer, speed or frequency starts a new one.
     */
    @Synchronized
    fun clear() {
        (0..showDatas.size - 1).forEach { showDatas[it] = 0 }
        // With dataCount at 0, onDraw skips the waveform and peak returns 0 until new samples
        // arrive.
        dataCount = 0
        postInvalidate()
        heartTask?.cancel()
        heartTask = null
        timer?.cancel()
        timer = null
    }

    /**
     * Returns the spec's size for all three measure modes, so the view takes whatever size its
     * parent offers.
     */
    private fun measureHeight(measureSpec: Int): Int {
        val mode = View.MeasureSpec.getMode(measureSpec)
        return when (mode) {
            View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(measureSpec)
            else -> 0
        }
    }

    private fun measureWidth(widthMeasureSpec: Int): Int {
        val mode = View.MeasureSpec.getMode(widthMeasureSpec)
        return when (mode) {
            View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.getSize(widthMeasureSpec)
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(widthMeasureSpec)
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(widthMeasureSpec)
            else -> 0
        }
    }

    /**
     * Scans only the visible tail of the window, the last dataCount slots, and switches to any
     * value that op prefers over the current pick: with a < b it returns the largest, with a > b
     * the smallest, and with no samples it returns 0.
     */
    private fun peak(op: (Int, Int) -> Boolean): Int {
        if (dataCount < 1) return 0
        var p = showDatas[showDatas.size - dataCount]
        (showDatas.size-dataCount until showDatas.size).forEach {
            if (op(p, showDatas[it]))
                p = showDatas[it]
        }
        return p
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = viewWidth / 2
        val max = (baseLine - minValue).calculateY(maxValue - minValue, viewHeight)
        for (y in max downTo 0 step gridRowHeight) {
            if ((max - y) / gridRowHeight % gridRowCount == 0) {
                paint.strokeWidth = gridBorder.toFloat()
                paint.color = gridBorderColor
            } else {
                paint.strokeWidth = gridLineBorder.toFloat()
                paint.color = gridLineColor
            }
            canvas.drawLine(0f, y.toFloat(), viewWidth.toFloat(), y.toFloat(), paint)
        }
        for (y in max until viewHeight step gridRowHeight) {
            if ((y - max) / gridRowHeight % gridRowCount == 0) {
                paint.strokeWidth = gridBorder.toFloat()
                paint.color = gridBorderColor
            } else {
                paint.strokeWidth = gridLineBorder.toFloat()
                paint.color = gridLineColor
            }
            canvas.drawLine(0f, y.toFloat(), viewWidth.toFloat(), y.toFloat(), paint)
        }
        // Vertical lines follow the same rule, measured outward from the horizontal centre; the
        // centre line is drawn twice, once by each loop.
        for (x in half until viewWidth step gridRowHeight) {
            if ((x - half) / gridRowHeight % gridRowCount == 0) {
                paint.strokeWidth = gridBorder.toFloat()
                paint.color = gridBorderColor
            } else {
                paint.strokeWidth = gridLineBorder.toFloat()
                paint.color = gridLineColor
            }
            canvas.drawLine(x.toFloat(), 0f, x.toFloat(), viewHeight.toFloat(), paint)
        }
        for (x in half downTo 0 step gridRowHeight) {
            if ((half - x) / gridRowHeight % gridRowCount == 0) {
                paint.strokeWidth = gridBorder.toFloat()
                paint.color = gridBorderColor
            } else {
                paint.strokeWidth = gridLineBorder.toFloat()
                paint.color = gridLineColor
            }
            canvas.drawLine(x.toFloat(), 0f, x.toFloat(), viewHeight.toFloat(), paint)
        }
        if (dataCount > 0)
            with(showDatas) {
                paint.color = heartColor
                paint.strokeWidth = lineBorder.toFloat()
                // The window is spread across the full width, with index i at i / size * width, so
                // a partly filled window starts mid-view and the newest sample sits at the right
                // edge; with 750 slots, 300 samples and a width of 750, drawing starts at x = 450.
                val y = (this[this.size - dataCount] - minValue).calculateY(maxValue - minValue, viewHeight)
                val x = (this.size - dataCount).toFloat() / this.size * viewWidth
                path.reset()
                path.moveTo(x, y.toFloat())
                (this.size - dataCount until this.size).forEach {
                    val px = (it * 1.0f / this.size * viewWidth).toInt().toFloat()
                    val py = (this[it] - minValue).calculateY(maxValue - minValue, viewHeight).toFloat()
                    path.lineTo(px, py)
                }
                canvas.drawPath(path, paint)
            }
    }

    /**
     * Maps a value offset from minValue to a pixel row, flipped so that larger values sit higher:
     * with max 4096 and height 400, the value 2000 gives 400 - 195 = 205. A range below 1 yields
     * row 0.
     */
    private fun Int.calculateY(max: Int, height: Int) =
            if (max < 1) 0
            else height - (this * 1.0f / max * height).toInt()

    /**
     * Runs on the Timer thread but does its work inside runOnUiThread, so the shift, refit and
     * redraw request happen on the UI thread.
     */
    private inner class HeartTask : TimerTask() {
        override fun run() {
            context.runOnUiThread {
                try {
                    var change=false
                    var p = dataQueue.poll()
                    while (p != null) {
                        // Each point shifts the window one slot left, dropping the oldest, and
                        // writes the new value at the end; dataCount grows by one per point but is
                        // capped at the window size.
                        dataCount++
                        if (dataCount > showDatas.size)
                            dataCount = showDatas.size
                        System.arraycopy(showDatas, 1, showDatas, 0, showDatas.size - 1)
                        showDatas[showDatas.size-1] = p
                        p = dataQueue.poll()
                        change = true
                    }
                    if (change) {
                        val max = peak { a: Int, b: Int -> a < b }
                        val min = peak { a: Int, b: Int -> a > b }
                        // The range is refitted only when the shown data drifts: m is a tenth of
                        // the visible span, and a refit adds a margin of m on each side. For
                        // example, max 3000 and min 1000 give m = 200; a refit happens if maxValue
                        // is more than 400 away from 3000 or minValue more than 100 away from
                        // 1000, and it yields a range of 800 to 3200.
                        val m = (max - min) / 10
                        if (abs(maxValue - max) > (m shl 1) || abs(minValue - min) > (m shr 1)) {
                            maxValue = max + m
                            minValue = min - m
                        }
                        postInvalidate()
                    } else {
                        // An empty queue on this tick stops the task, and clearing heartTask lets
                        // the next offer schedule a new one.
                        cancel()
                        heartTask = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
