/*
 * Shows one day of PPG readings as a scatter plot in which each reading is plotted against the one
 * before it, with a diagonal line where both are equal. The user picks the day with the previous
 * and next arrows or a date picker, and every route ends in setupSegment. setupSegment moves
 * segmentBegin, asks UserApi.listPpg for that day's readings, fills the max, average and min
 * labels and hands the readings to setupPpgChart. A loading overlay covers the screen from the
 * request until its result or error arrives.
 */
package com.melvira.emphealth.watch

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dylan.common.sketch.Animations
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.model.VoFindPpgGroup
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.kdate
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.setTime
import com.yunsean.dynkotlins.extensions.showBottomDialog
import com.yunsean.dynkotlins.extensions.toastex
import com.yunsean.dynkotlins.extensions.withNext

import java.util.Calendar

class HistoryLorenzActivity : BaseActivity() {
    /**
     * Shared by the arrows, the picker and the request; setupSegment changes it in place, so after
     * each call it holds the start of the day on screen.
     */
    var segmentBegin = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_lorenz, R.layout.layout_titlebar_history, ContextCompat.getColor(ctx, R.color.colorPrimary))
        setTitle("洛伦兹散点图", "", R.drawable.titlebar_back_white, null, 0)
        ui()
        // A delta of 0 loads the current day without moving it.
        setupSegment(0)
    }

    private fun ui() {
        act.findViewById<CombinedChart>(R.id.chart).setNoDataText("暂无数据！")
        act.findViewById<CombinedChart>(R.id.chart).setNoDataTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
        // Each arrow moves the day by one and reloads.
        act.findViewById<ImageView>(R.id.prevSegment).setOnClickListener {
            setupSegment(-1)
        }
        act.findViewById<ImageView>(R.id.nextSegment).setOnClickListener {
            setupSegment(1)
        }
        // The picker opens on segmentBegin; only the OK button loads a new day, and both buttons
        // close the dialog.
        act.findViewById<TextView>(R.id.currentSegment).setOnClickListener {
            showBottomDialog(R.layout.dialog_choice_date, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    contentView.findViewById<TextView>(R.id.title).text = "最早同步时间"
                    contentView.findViewById<DateTimePicker>(R.id.picker).setTime(segmentBegin.timeInMillis)
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    if (clickedView.id == R.id.ok) {
                        // Replaces the Calendar object itself; setupSegment then resets its time
                        // to midnight before building the request.
                        segmentBegin = contentView.findViewById<DateTimePicker>(R.id.picker).date
                        setupSegment(0)
                    }
                    dialog.dismiss()
                }
            })
        }
    }

    /**
     * Example: segmentBegin at 10:30 with delta -1 moves back to 10:30 the day before, then the
     * range becomes 00:00:00 to 23:59:59 of that day.
     */
    fun setupSegment(delta: Int) {
        if (delta != 0) segmentBegin.add(Calendar.DATE, delta)
        // The clone is taken before either time is set, so changing the end time leaves
        // segmentBegin alone while both keep the same date.
        val segmentEnd = segmentBegin.clone() as Calendar
        act.findViewById<TextView>(R.id.currentSegment).text = segmentBegin.kdate()
        segmentBegin.setTime(0, 0, 0)
        segmentEnd.setTime(23, 59, 59)
        segmentBegin.time
        segmentEnd.time
        // The overlay is faded out and hidden in the success handler below, and hidden on error.
        act.findViewById<FrameLayout>(R.id.ppgLoading).visibility = View.VISIBLE
        // Both ends go out as kdateTime strings; the user id is null when no user info is loaded.
        // The subscription is handed to addDisposable.
        UserApi.api
                .listPpg(1, segmentBegin.kdateTime(), segmentEnd.kdateTime(), Application.application.userInfo?.userId)
                .withNext { result ->
                    act.findViewById<TextView>(R.id.maxPpg).text = result.maxPpg
                    // avgPpg arrives as a string: "72.46" shows as "72.5", and text that is not a
                    // number shows as "0.0". The format uses the default locale.
                    act.findViewById<TextView>(R.id.avgPpg).text = String.format("%.1f", result.avgPpg.toFloatOrNull() ?: 0F)
                    act.findViewById<TextView>(R.id.minPpg).text = result.minPpg
                    setupPpgChart(result.voFindPpgGroups)
                    // The overlay fades to alpha 0 over 500 ms and only becomes GONE when the
                    // animation finishes.
                    Animations.AlphaAnimation(act.findViewById<FrameLayout>(R.id.ppgLoading), 0f).duration(500).animationListener {
                        act.findViewById<FrameLayout>(R.id.ppgLoading).visibility = View.GONE
                    }.start()
                }
                .error { error ->
                    error.toastex()
                    // On error the overlay is hidden at once, and the labels and chart keep
                    // whatever the previous load showed.
                    act.findViewById<FrameLayout>(R.id.ppgLoading).visibility = View.GONE
                }
                .subscribeOnMain {
                    addDisposable(it)
                }
    }

    /**
     * Builds the scatter points and one shared value range for both axes, then replaces the
     * chart's data, or clears it when there are too few readings.
     */
    private fun setupPpgChart(datas: List<VoFindPpgGroup>) {
        // Each point pairs the previous value (x) with the current value (y)
        val points = arrayListOf<Entry>()
        // N readings give N-1 points. For example, the values 70, 75 and 72 give the points
        // (70,75) and (75,72).
        datas.forEachIndexed { index, t ->
            if (index >= 1) {
                points.add(Entry(datas[index - 1].ppgValue.toFloat(), t.ppgValue.toFloat()))
            }
        }
        // Points otherwise follow reading order; sorting puts them in ascending x.
        if (points.size > 1) {
            points.sortBy {
                it.x
            }
        }
        // For example, readings from 60 to 100 give a range of 48 to 120. With no readings the
        // range falls back to 0 to 144.
        val low = (datas.minByOrNull { it.ppgValue }?.ppgValue ?: 0) * 0.8F
        val high = (datas.maxByOrNull { it.ppgValue }?.ppgValue ?: 120) * 1.2F
        val scatterChart = act.findViewById<CombinedChart>(R.id.chart)
        scatterChart?.run {
            setNoDataText("暂无数据")
            // With scaling off, the square range set on both axes stays in place.
            isScaleYEnabled = false
            isScaleXEnabled = false
            animateX(500)
            // Autoscale is off so that axisMinimum and axisMaximum below fix the range instead of
            // following the data.
            setAutoScaleMinMaxEnabled(false)
            xAxis.run {
                position = XAxis.XAxisPosition.BOTTOM        //设置x轴位置
                setLabelCount(7, false)                        //设置x轴上显示的索引个数
                setAvoidFirstLastClipping(false)              //不避免第一个和最后一个标签在图表或屏幕边缘被裁掉
                setDrawAxisLine(true)                 //画x轴线
                setDrawGridLines(false)               //如果设置为true，绘制图表的网格线
                axisLineColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                labelRotationAngle = 0F                       //设置x轴标签的旋转角度
                granularity = 1f                              //坐标轴刻度的最小间隔
                isGranularityEnabled = true
                valueFormatter = object : ValueFormatter() {      //刻度显示为整数
                    override fun getFormattedValue(value: Float) = value.toInt().toString()
                }
                axisLineWidth = 1f
                // The x and left y axes get the same bounds, so the diagonal line runs corner to
                // corner.
                axisMinimum = low
                axisMaximum = high
            }
            legend.form = Legend.LegendForm.NONE            //不显示标记
            axisLeft.run {
                setDrawAxisLine(true)
                setDrawGridLines(false)
                axisLineColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                setLabelCount(7, false)
                granularity = 1f
                isGranularityEnabled = true
                valueFormatter = object : ValueFormatter() {      //刻度显示为整数
                    override fun getFormattedValue(value: Float) = value.toInt().toString()
                }
                axisLineWidth = 1f
                axisMinimum = low
                axisMaximum = high
            }
            // The right axis is hidden completely; only the left axis carries labels.
            axisRight.run {
                setDrawAxisLine(false)
                setDrawGridLines(false)
                setDrawLabels(false)
                setDrawTopYLabelEntry(false)
                setLabelCount(0, false)
                setAxisMinimum(0f)
            }
            description.run {
                // An empty description with a tiny text size keeps the chart's corner caption from
                // showing.
                text = ""
                textAlign = Paint.Align.LEFT
                textSize = 1F
            }
            val scatter = ScatterDataSet(points, "").apply {
                setDrawValues(false)
                setScatterShape(ScatterChart.ScatterShape.CIRCLE)
                scatterShapeHoleColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                scatterShapeHoleRadius = 1F
                color = ContextCompat.getColor(ctx, R.color.colorPrimary)
            }
            val scatters = listOf(scatter)
            // This line is y = x across the whole range. Points on it mean two consecutive
            // readings were equal, points above mean a rise and points below mean a fall.
            val centerLine = LineDataSet(listOf(Entry(low, low), Entry(high, high)), "").apply {
                lineWidth = 1F
                mode = LineDataSet.Mode.LINEAR
                highLightColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                color = ContextCompat.getColor(ctx, R.color.colorPrimary)
                setDrawValues(false)
                setDrawCircleHole(false)
                setDrawCircles(false)
            }
            val lines = listOf(centerLine)

            // Tapping a point draws no highlight.
            setHighlightPerTapEnabled(false)    //取消点击高亮线

            // Fewer than two readings leave points empty. A null data set makes the chart show its
            // no-data text instead of a bare centre line.
            val combinedData = if (points.isEmpty()) null else CombinedData().apply {
                setData(ScatterData(scatters))
                setData(LineData(lines))
            }
            data = combinedData
            // fitScreen resets any earlier zoom; then the chart takes in the new data and redraws.
            fitScreen()
            notifyDataSetChanged()
            invalidate()//绘制图表
            animate()
        }
    }
}
