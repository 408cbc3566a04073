/*
 * Shows a history report of vital signs for one day, week, month or year, with three line charts
 * and min, average and max figures. The period is kept in segmentBegin. setupSegment snaps it to
 * the start of the period, moves it by the requested offset and pairs it with an inclusive end
 * date. The segment tabs, the previous and next buttons and the date picker dialog each change the
 * mode or segmentBegin and then call setupSegment. That call starts two requests: listHistory
 * fills the blood pressure and oxygen figures and charts through setupSbpChart, and listPpg fills
 * the pulse figures and chart through setupPpgChart. The chart setup methods turn server rows into
 * DataItem values whose x positions and labels depend on the mode, and the marker classes read
 * those DataItem values back when a point is highlighted.
 */
package com.melvira.emphealth.watch

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dylan.common.sketch.Animations
import com.dylan.common.sketch.Sketch
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.model.VoCoDataH
import com.melvira.emphealth.model.VoFindPpgGroup
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.kdate
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.setTime
import com.yunsean.dynkotlins.extensions.showBottomDialog
import com.yunsean.dynkotlins.extensions.toastex
import com.yunsean.dynkotlins.extensions.withNext

import kotlinx.android.synthetic.main.activity_history_health.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

import java.util.Calendar
import java.util.Date

class HistoryHealthActivity : BaseActivity() {

    /**
     * type is sent as the first argument of both history requests, and the declaration order
     * matches the tab indices 0 to 3 handled in ui().
     */
    enum class SegmentMode(val type: Int) {
        daily(1), weekly(2), monthly(3), yearly(4)
    }

    /**
     * segmentBegin is changed in place by setupSegment (snap, shift, time set), so each call
     * starts from where the previous one left it; assigning a new Calendar is how a fresh period
     * is started.
     */
    private var segmentMode = SegmentMode.daily
    var segmentBegin = Calendar.getInstance()

    /**
     * Index i labels row i of a yearly result, so yearly rows are read as months in order starting
     * at January, at most 12 of them.
     */
    private val monthLabels = listOf("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月")
    /**
     * Starts on Monday to match the Monday snap used for weekly segments; index i labels row i.
     */
    private val weekdayLabels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_health, R.layout.layout_titlebar_history, ContextCompat.getColor(ctx, R.color.colorPrimary))
        setTitle("生命特征报告", "", R.drawable.titlebar_back_white, null, 0)
        ui()
        // segmentBegin starts as the current time and the mode as daily, so the first load is
        // today.
        setupSegment(0)
    }

    private fun ui() {
        // Each chart shows this text while its data is null, which the chart setup methods set
        // when the server list is empty.
        act.ppgChart.noDataText = "暂无数据！"
        act.ppgChart.setNoDataTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
        act.sbpChart.noDataText = "暂无数据！"
        act.sbpChart.setNoDataTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
        act.spo2Chart.noDataText = "暂无数据！"
        act.spo2Chart.setNoDataTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
        // Switching tabs restarts from now: a new Calendar is taken before setupSegment snaps it,
        // e.g. the weekly tab on a Thursday loads the Monday-to-Sunday week containing that day.
        act.timeSegments.setOnCheckedChangeListener {
            segmentMode = when (it) {
                1 -> SegmentMode.weekly
                2 -> SegmentMode.monthly
                3 -> SegmentMode.yearly
                else -> SegmentMode.daily
            }
            segmentBegin = Calendar.getInstance()
            setupSegment(0)
        }
        // Offsets of -1 and 1 step one whole period from the current segmentBegin, e.g. monthly
        // from March 1 goes to February 1 or April 1.
        act.prevSegment.setOnClickListener { setupSegment(-1) }
        act.nextSegment.setOnClickListener { setupSegment(1) }
        act.currentSegment.setOnClickListener {
            // Yearly and monthly have their own picker layouts; daily and weekly share the date
            // layout.
            val layout = when (segmentMode) {
                SegmentMode.yearly -> R.layout.dialog_choice_year
                SegmentMode.monthly -> R.layout.dialog_choice_month
                else -> R.layout.dialog_choice_date
            }
            showBottomDialog(layout, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    contentView.findViewById<TextView>(R.id.title).text = "最早同步时间"
                    // The picker opens on the start of the current period.
                    contentView.findViewById<DateTimePicker>(R.id.picker).setTime(segmentBegin.timeInMillis)
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    if (clickedView.id == R.id.ok) {
                        // The picked date may fall anywhere inside a period; setupSegment(0) snaps
                        // it back to the period start before loading.
                        segmentBegin = contentView.findViewById<DateTimePicker>(R.id.picker).date
                        setupSegment(0)
                    }
                    // Both buttons close the dialog; only OK changes the period.
                    dialog.dismiss()
                }
            })
        }
    }

    /**
     * Snaps segmentBegin to the start of its period, moves it by offset whole periods, derives the
     * inclusive period end, updates the range label and starts both data requests. An offset of 0
     * only reloads the current period. Because segmentBegin is changed in place rather than
     * copied, successive calls build on each other.
     */
    fun setupSegment(offset: Int) {
        when (segmentMode) {
            // Daily needs no snap to a period start.
            SegmentMode.daily -> {}
            // Snaps to the Monday of a week that starts on Monday, whatever the locale's first day.
            SegmentMode.weekly -> segmentBegin.apply { firstDayOfWeek = Calendar.MONDAY }.set(Calendar.DAY_OF_WEEK, 2)
            SegmentMode.monthly -> segmentBegin.set(Calendar.DAY_OF_MONTH, 1)
            // Snapping to day 1 of the year before whole years are added keeps every yearly step
            // on January 1.
            SegmentMode.yearly -> segmentBegin.set(Calendar.DAY_OF_YEAR, 1)
        }
        when {
            offset == 0 -> {}
            segmentMode == SegmentMode.yearly -> segmentBegin.add(Calendar.YEAR, offset)
            segmentMode == SegmentMode.monthly -> segmentBegin.add(Calendar.MONTH, offset)
            // Weeks step by 7 days; Calendar.add carries the change over month and year
            // boundaries.
            segmentMode == SegmentMode.weekly -> segmentBegin.add(Calendar.DAY_OF_MONTH, 7 * offset)
            segmentMode == SegmentMode.daily -> segmentBegin.add(Calendar.DAY_OF_MONTH, offset)
        }
        // The end starts as a copy, so the period arithmetic below leaves segmentBegin alone.
        var segmentEnd = segmentBegin.clone() as Calendar
        when {
            segmentMode == SegmentMode.yearly -> segmentEnd.add(Calendar.YEAR, 1)
            segmentMode == SegmentMode.monthly -> segmentEnd.add(Calendar.MONTH, 1)
            segmentMode == SegmentMode.weekly -> segmentEnd.add(Calendar.DAY_OF_MONTH, 7)
            segmentMode == SegmentMode.daily -> segmentEnd.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Going one period forward and back one day gives the last day inside the period: monthly
        // from March 1 gives April 1, then March 31; daily gives the same day as the start.
        segmentEnd.add(Calendar.DAY_OF_MONTH, -1)
        // Daily shows one date; other modes show the first and last day joined by 至. The label is
        // built before setTime runs, so it depends only on the dates.
        act.currentSegment.text = if (segmentMode == SegmentMode.daily) {
            segmentBegin.kdate()
        } else {
            "${segmentBegin.kdate()}至${segmentEnd.kdate()}"
        }
        // setTime runs only after the label is built, and the request strings and minDate and
        // maxDate below are all read after it.
        segmentBegin.setTime(0, 0, 0)
        segmentEnd.setTime(23, 59, 59)
        // mode, minDate and maxDate are captured because the callbacks run later, when the user
        // may already have changed mode or period. Calendar.getTime returns a new Date, so later
        // changes to segmentBegin do not reach these values.
        val mode = segmentMode
        val minDate = segmentBegin.time
        val maxDate = segmentEnd.time
        // The two requests run independently, each with its own loading overlays: listHistory
        // drives the blood pressure and oxygen overlays, and listPpg drives the pulse overlay.
        act.sbpLoading.visibility = View.VISIBLE
        act.spo2Loading.visibility = View.VISIBLE
        UserApi.api.listHistory(segmentMode.type, segmentBegin.kdateTime(), segmentEnd.kdateTime(), Application.application.userInfo?.userId)
                .withNext {
                    act.maxSbp.text = "${it.maxSbp}"
                    // Averages arrive as strings; text that is not a number shows as 0.0, and a
                    // value such as 72.46 shows as 72.5.
                    act.avgSbp.text = String.format("%.1f", it.avgSbp.toFloatOrNull() ?: 0f)
                    act.minSbp.text = "${it.minSbp}"
                    act.maxDbp.text = "${it.maxDbp}"
                    act.avgDbp.text = String.format("%.1f", it.avgDbp.toFloatOrNull() ?: 0f)
                    act.minDbp.text = "${it.minDbp}"
                    act.maxSpo2.text = "${it.maxSpo2}"
                    act.avgSpo2.text = String.format("%.1f", it.avgSpo2.toFloatOrNull() ?: 0f)
                    act.minSpo2.text = "${it.minSpo2}"
                    // The blood pressure chart and the oxygen chart are both built from this one
                    // list.
                    setupSbpChart(it.voCoDataHS, mode)
                    // Overlays fade to transparent over 500 ms and are removed from layout only
                    // when the fade ends.
                    Animations.AlphaAnimation(act.sbpLoading, 0f).duration(500).animationListener { act.sbpLoading.visibility = View.GONE }.start()
                    Animations.AlphaAnimation(act.spo2Loading, 0f).duration(500).animationListener { act.spo2Loading.visibility = View.GONE }.start()
                }.error {
                    // On failure the overlays are hidden at once with no fade, and the figures and
                    // charts already on screen stay as they were.
                    toastex(it)
                    act.sbpLoading.visibility = View.GONE
                    act.spo2Loading.visibility = View.GONE
                }.subscribeOnMain { addDisposable(it) }
        act.ppgLoading.visibility = View.VISIBLE
        UserApi.api.listPpg(segmentMode.type, segmentBegin.kdateTime(), segmentEnd.kdateTime(), Application.application.userInfo?.userId)
                .withNext {
                    // Max and min pulse are shown exactly as received; only the average is parsed
                    // and rounded to one decimal.
                    act.maxPpg.text = it.maxPpg
                    act.avgPpg.text = String.format("%.1f", it.avgPpg.toFloatOrNull() ?: 0f)
                    act.minPpg.text = it.minPpg
                    // The captured period bounds fix the daily x axis to the whole requested day.
                    setupPpgChart(it.voFindPpgGroups, minDate, maxDate, mode)
                    Animations.AlphaAnimation(act.ppgLoading, 0f).duration(500).animationListener { act.ppgLoading.visibility = View.GONE }.start()
                }.error {
                    toastex(it)
                    act.ppgLoading.visibility = View.GONE
                }.subscribeOnMain { addDisposable(it) }
    }

    /**
     * One chart point plus its label. index is the x value: the row index, except in the daily
     * pulse chart, where it holds the reading time in epoch milliseconds. date is the x-axis and
     * marker label. The pulse chart uses only yValue. The pressure chart uses yValue and yValue2
     * for systolic and diastolic, and the oxygen chart uses yValue3.
     */
    data class DataItem(
            val index: Long,
            val date: String,
            val yValue: Int,
            val yValue2: Int,
            val yValue3: Int
    )

    /**
     * Popup for a highlighted pressure point, showing both pressures and the label from the
     * DataItem stored on the Entry.
     */
    private inner class SbpMarkView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            if (e != null) {
                // Every Entry built in this class carries its DataItem as data, so this cast holds
                // for points from these charts.
                val item = e.data as DataItem
                Sketch.set_tv(this, R.id.rate, "收缩压：${item.yValue}mmHg")
                Sketch.set_tv(this, R.id.rate2, "舒张压：${item.yValue2}mmHg")
                Sketch.set_tv(this, R.id.time, item.date)
            }
            super.refreshContent(e, highlight)
        }

        /**
         * Draws the popup below and to the right of the point, and flips it above or to the left
         * when it would run past the bottom or right edge of the pressure chart. Example: a 200 px
         * popup on a 1000 px chart at posX 850 gives 850 > 800, so the x offset becomes -200 and
         * the popup is drawn left of the point.
         */
        override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
            // The marker's own offset object is updated and returned, so each call overwrites the
            // previous result.
            var offsets = this.offset
            // With no chart available, the popup is drawn with no offset.
            val chart = this@HistoryHealthActivity.act.sbpChart ?: return MPPointF(0f, 0f)
            if (posY >= chart.height - height) {
                offsets.y = -height.toFloat()
            } else {
                offsets.y = 0f
            }
            if (posX > chart.width - width) {
                offsets.x = -width.toFloat()
            } else {
                offsets.x = 0f
            }
            return offsets
        }
    }

    /**
     * Popup for a highlighted oxygen point, showing yValue3 as a percentage with the point's
     * label.
     */
    private inner class Spo2MarkView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            if (e != null) {
                val item = e.data as DataItem
                Sketch.set_tv(this, R.id.rate, "血氧饱和度：${item.yValue3}%")
                Sketch.set_tv(this, R.id.time, item.date)
            }
            super.refreshContent(e, highlight)
        }

        /**
         * Uses the same flipping rule as SbpMarkView, line for line.
         */
        override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
            var offsets = this.offset
            val chart = this@HistoryHealthActivity.act.sbpChart ?: return MPPointF(0f, 0f)
            if (posY >= chart.height - height) {
                offsets.y = -height.toFloat()
            } else {
                offsets.y = 0f
            }
            if (posX > chart.width - width) {
                offsets.x = -width.toFloat()
            } else {
                offsets.x = 0f
            }
            return offsets
        }
    }

    /**
     * Popup for a highlighted pulse point, showing yValue in bpm with the point's label; its edge
     * flipping matches SbpMarkView.
     */
    private inner class PpgMarkView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            if (e != null) {
                val item = e.data as DataItem
                Sketch.set_tv(this, R.id.rate, "脉率：${item.yValue}bpm")
                Sketch.set_tv(this, R.id.time, item.date)
            }
            super.refreshContent(e, highlight)
        }

        override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
            var offsets = this.offset
            val chart = this@HistoryHealthActivity.act.sbpChart ?: return MPPointF(0f, 0f)
            if (posY >= chart.height - height) {
                offsets.y = -height.toFloat()
            } else {
                offsets.y = 0f
            }
            if (posX > chart.width - width) {
                offsets.x = -width.toFloat()
            } else {
                offsets.x = 0f
            }
            return offsets
        }
    }

    /**
     * Builds the pulse chart. Non-daily modes place rows at x = 0..n-1 with month, weekday or
     * day-of-month labels. Daily mode places each reading at its own timestamp, so the x axis
     * spans the requested day. segmentBegin and segmentEnd here are the Date snapshots passed in,
     * not the activity's Calendar.
     */
    private fun setupPpgChart(list: List<VoFindPpgGroup>, segmentBegin: Date, segmentEnd: Date, segmentMode: SegmentMode) {
        val values = mutableListOf<DataItem>()
        if (segmentMode == SegmentMode.yearly) {
            // Labels come from position alone, so the server rows are read as months in order
            // starting at January.
            list.forEachIndexed { index, it ->
                if (index < monthLabels.size) {
                    values.add(DataItem(index.toLong(), monthLabels[index], it.ppgValue, 0, 0))
                } else if (index >= monthLabels.size) {
                    // more entries than labels: leave the chart untouched
                    return
                }
            }
        } else if (segmentMode == SegmentMode.monthly) {
            // Day-of-month labels are 1-based: row 0 is labelled 1.
            list.forEachIndexed { index, it ->
                values.add(DataItem(index.toLong(), "${index + 1}", it.ppgValue, 0, 0))
            }
        } else if (segmentMode == SegmentMode.weekly) {
            list.forEachIndexed { index, it ->
                if (index < weekdayLabels.size) {
                    values.add(DataItem(index.toLong(), weekdayLabels[index], it.ppgValue, 0, 0))
                } else if (index >= weekdayLabels.size) {
                    // A weekly result longer than 7 rows also exits without touching the chart.
                    return
                }
            }
        } else {
            list.forEach {
                // Rows whose ppgDate is null, or for which kdateTime gives no Date, are dropped,
                // so values can be shorter than list.
                it.ppgDate?.kdateTime()?.also { date ->
                    values.add(DataItem(date.time, date.kdateTime("HH:mm") ?: "", it.ppgValue, 0, 0))
                }
            }
        }
        // The y bounds pad the extremes by 10: a minimum of 60 and a maximum of 100 give 70 and
        // 110, which the axis below turns into 56 and 132. With no values, both bounds are 0.
        val minYValue = if (values.isEmpty()) 0 else (values.minBy { it.yValue }?.yValue ?: 0) + 10
        val maxYValue = if (values.isEmpty()) 0 else (values.maxBy { it.yValue }?.yValue ?: 0) + 10
        // Each Entry keeps its DataItem as data for the marker popup.
        val valueSet1 = values.map { Entry(it.index.toFloat(), it.yValue.toFloat(), it) }
        act.ppgChart?.also { chart ->
            chart.isScaleYEnabled = false
            chart.isScaleXEnabled = true
            chart.animateX(500)
            chart.isAutoScaleMinMaxEnabled = false
            // A new marker is attached on every rebuild.
            chart.marker = PpgMarkView(chart.context, R.layout.chart_marker)
            chart.description.also {
                it.text = ""
                it.setPosition(chart.context.sp(20).toFloat(), chart.context.sp(18).toFloat())
                it.textAlign = Paint.Align.LEFT
                it.textSize = 1f
            }
            chart.legend.form = Legend.LegendForm.NONE
            chart.axisLeft.also {
                it.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.setDrawAxisLine(false)
                it.setDrawGridLines(true)
                it.setDrawTopYLabelEntry(false)
                it.gridColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.enableGridDashedLine(5f, 5f, 15f)
                it.axisMinimum = minYValue * 0.8f
                it.axisMaximum = maxYValue * 1.2f
                it.setLabelCount(6, false)
            }
            chart.axisRight.also {
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.setDrawLabels(false)
                it.setDrawTopYLabelEntry(false)
                it.setLabelCount(0, false)
            }
            chart.xAxis.also {
                it.position = XAxis.XAxisPosition.BOTTOM
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                // Daily and monthly request 12 and 10 labels; weekly and yearly request one label
                // per server row.
                it.setLabelCount(when (segmentMode) {
                    SegmentMode.daily -> 12
                    SegmentMode.monthly -> 10
                    else -> list.size
                }, false)
                it.setAvoidFirstLastClipping(false)
                it.labelRotationAngle = if (segmentMode == SegmentMode.daily) 45f else 0f
                it.granularity = 1f
                it.isGranularityEnabled = true
                it.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        // Daily x values are epoch milliseconds and are formatted directly as
                        // times. Other modes look up the row label by index, and any value outside
                        // 0..size-1 shows as empty.
                        if (segmentMode == SegmentMode.daily) {
                            return (value.toLong()).kdateTime("HH:mm") ?: ""
                        } else {
                            val result = value.toInt()
                            return if (result in 0 until values.size) values[result].date else ""
                        }
                    }
                }
                // Daily fixes the axis to the captured start and end of the day, so a day with
                // readings only in the morning leaves the rest of the axis empty. Other modes span
                // the first to last row index, so a single row gives 0 to 0.
                if (segmentMode == SegmentMode.daily) {
                    it.axisMinimum = segmentBegin.time.toFloat()
                    it.axisMaximum = segmentEnd.time.toFloat()
                } else {
                    it.axisMinimum = 0f
                    it.axisMaximum = (valueSet1.size - 1).toFloat()
                }
            }
            val sets = listOf(LineDataSet(valueSet1, "")).also {
                it.forEach { set ->
                    set.lineWidth = chart.context.dip(1).toFloat() / 2
                    set.highLightColor = Color.RED
                    set.setDrawValues(false)
                    set.valueTextColor = Color.RED
                    set.valueTextSize = 12f
                    set.setDrawCircleHole(false)
                    // Daily mode draws the line without point circles; the other modes draw a
                    // circle on each row.
                    set.setDrawCircles(segmentMode != SegmentMode.daily)
                    set.setCircleColors(listOf(0xffff5555.toInt()))
                    set.circleRadius = chart.context.dip(1).toFloat()
                    set.mode = LineDataSet.Mode.CUBIC_BEZIER
                    // The area under the line is filled only with fewer than 32 points, so a
                    // 31-day month is still filled.
                    set.setDrawFilled(valueSet1.size < 32)
                    set.fillAlpha = 30
                    set.fillColor = Color.RED
                    set.setDrawHighlightIndicators(true)
                    set.color = Color.RED
                    set.setCircleColors(listOf(Color.RED))
                    set.valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            return "%.0f".format(value)
                        }
                    }
                }
            }
            // A plain tap does not highlight a point, so tapping alone does not bring up the
            // marker.
            chart.isHighlightPerTapEnabled = false
            // Null data makes the chart show its no-data text; the check is made on the server
            // list.
            chart.data = if (list.isEmpty()) null else LineData(sets)
            // fitScreen clears any zoom left over from the previous period before the redraw.
            chart.fitScreen()
            chart.notifyDataSetChanged()
            chart.invalidate()
            chart.animate()
        }
    }

    /**
     * Builds both the pressure chart (systolic and diastolic lines) and the oxygen chart from one
     * list of averages. All modes place rows at x = 0..n-1 and only the labels differ; daily
     * labels are hours counted from the row index rather than read from the data.
     */
    private fun setupSbpChart(list: List<VoCoDataH>, segmentMode: SegmentMode) {
        val values = mutableListOf<DataItem>()
        if (segmentMode == SegmentMode.yearly) {
            list.forEachIndexed { index, it ->
                if (index < monthLabels.size) {
                    values.add(DataItem(index.toLong(), monthLabels[index], it.avgSbp, it.avgDbp, it.avgSpo2))
                } else if (index >= monthLabels.size) {
                    // more entries than labels: leave the charts untouched
                    return
                }
            }
        } else if (segmentMode == SegmentMode.monthly) {
            list.forEachIndexed { index, it ->
                values.add(DataItem(index.toLong(), "${index + 1}", it.avgSbp, it.avgDbp, it.avgSpo2))
            }
        } else if (segmentMode == SegmentMode.weekly) {
            list.forEachIndexed { index, it ->
                if (index < weekdayLabels.size) {
                    values.add(DataItem(index.toLong(), weekdayLabels[index], it.avgSbp, it.avgDbp, it.avgSpo2))
                } else if (index >= weekdayLabels.size) {
                    // A weekly result longer than 7 rows exits before either chart is updated.
                    return
                }
            }
        } else {
            // Daily labels come from position: row 0 is 01:00 and row 23 is 24:00.
            list.forEachIndexed { index, it ->
                values.add(DataItem(index.toLong(), String.format("%02d:00", index + 1), it.avgSbp, it.avgDbp, it.avgSpo2))
            }
        }
        // These maxima set the y axes; with no values they are 0, so each axis runs from 0 to 0.
        val maxSbp = if (values.isEmpty()) 0 else values.map { it.yValue }.max() ?: 0
        val maxDbp = if (values.isEmpty()) 0 else values.map { it.yValue2 }.max() ?: 0
        val maxSpo2 = if (values.isEmpty()) 0 else values.map { it.yValue3 }.max() ?: 0
        val valueSet1 = mutableListOf<Entry>()
        val valueSet2 = mutableListOf<Entry>()
        val valueSet3 = mutableListOf<Entry>()
        // The three sets are filled in step, so each set's size before its add equals the row
        // index, and all three share x positions.
        values.forEach {
            valueSet1.add(Entry(valueSet1.size.toFloat(), it.yValue.toFloat(), it))
            valueSet2.add(Entry(valueSet2.size.toFloat(), it.yValue2.toFloat(), it))
            valueSet3.add(Entry(valueSet3.size.toFloat(), it.yValue3.toFloat(), it))
        }
        act.sbpChart?.also { chart ->
            chart.isScaleYEnabled = false
            chart.isScaleXEnabled = true
            chart.animateX(500)
            chart.isAutoScaleMinMaxEnabled = false
            chart.marker = SbpMarkView(chart.context, R.layout.chart_marker_sbp)
            chart.description.also {
                it.text = ""
                it.setPosition(chart.context.sp(20).toFloat(), chart.context.sp(18).toFloat())
                it.textAlign = Paint.Align.LEFT
                it.textSize = 1f
            }
            chart.legend.form = Legend.LegendForm.NONE
            chart.axisLeft.also {
                it.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.setDrawAxisLine(false)
                it.setDrawGridLines(true)
                it.setDrawTopYLabelEntry(false)
                it.gridColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.enableGridDashedLine(5f, 5f, 15f)
                it.axisMinimum = 0f
                // Both pressure lines share one axis, scaled from the higher maximum: systolic 130
                // and diastolic 85 give a top of 156.
                it.axisMaximum = Math.max(maxSbp, maxDbp) * 1.2f
                it.setLabelCount(6, false)
            }
            chart.axisRight.also {
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.setDrawLabels(false)
                it.setDrawTopYLabelEntry(false)
                it.setLabelCount(0, false)
            }
            chart.xAxis.also {
                it.position = XAxis.XAxisPosition.BOTTOM
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                // Up to 12 rows get one label each; above that the count is halved, e.g. 24 daily
                // rows request 12 labels.
                it.setLabelCount(if (list.size > 12) list.size / 2 else list.size, false)
                it.setAvoidFirstLastClipping(false)
                it.labelRotationAngle = if (segmentMode == SegmentMode.daily) 45f else 0f
                it.granularity = 1f
                it.isGranularityEnabled = true
                // Labels are looked up by row index, with empty text outside 0..size-1.
                it.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        val result = value.toInt()
                        return if (result in 0 until values.size) values[result].date else ""
                    }
                }
            }
            val sets = listOf(LineDataSet(valueSet1, ""), LineDataSet(valueSet2, "")).also {
                it.forEach { set ->
                    set.lineWidth = chart.context.dip(1).toFloat() / 2
                    set.highLightColor = Color.RED
                    set.setDrawValues(false)
                    set.valueTextColor = Color.RED
                    set.valueTextSize = 12f
                    set.setDrawCircleHole(false)
                    set.setDrawCircles(true)
                    set.setCircleColors(listOf(0xffff5555.toInt()))
                    set.circleRadius = chart.context.dip(1).toFloat()
                    set.mode = LineDataSet.Mode.CUBIC_BEZIER
                    set.setDrawFilled(true)
                    set.fillAlpha = 30
                    set.fillColor = Color.RED
                    set.setDrawHighlightIndicators(true)
                    set.valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            return "%.0f".format(value)
                        }
                    }
                }
                // After the shared styling, line and circle colours are set per set: index 0
                // (systolic) is red and index 1 (diastolic) gets a second colour. Both keep the
                // red fill.
                it[0].color = Color.RED
                it[1].color = 0xff2bcda8.toInt()
                it[0].setCircleColors(listOf(0xffff5555.toInt()))
                it[1].setCircleColors(listOf(0xff2bcda8.toInt()))
            }
            chart.isHighlightPerTapEnabled = false
            // An empty server list shows the no-data text instead of empty lines.
            chart.data = if (list.isEmpty()) null else LineData(sets)
            chart.fitScreen()
            chart.notifyDataSetChanged()
            chart.invalidate()
            chart.animate()
        }
        // The oxygen chart repeats the pressure chart setup with the single yValue3 line, its own
        // marker and unrotated labels.
        act.spo2Chart?.also { chart ->
            chart.isScaleYEnabled = false
            chart.isScaleXEnabled = true
            chart.animateX(500)
            chart.isAutoScaleMinMaxEnabled = false
            chart.marker = Spo2MarkView(chart.context, R.layout.chart_marker)
            chart.description.also {
                it.text = ""
                it.setPosition(chart.context.sp(20).toFloat(), chart.context.sp(18).toFloat())
                it.textAlign = Paint.Align.LEFT
                it.textSize = 1f
            }
            chart.legend.form = Legend.LegendForm.NONE
            chart.axisLeft.also {
                it.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.setDrawAxisLine(false)
                it.setDrawGridLines(true)
                it.setDrawTopYLabelEntry(false)
                it.gridColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.enableGridDashedLine(5f, 5f, 15f)
                it.axisMinimum = 0f
                // The oxygen axis runs from 0 to 1.2 times the highest average, e.g. 98 gives
                // 117.6.
                it.axisMaximum = maxSpo2 * 1.2f
                it.setLabelCount(6, false)
            }
            chart.axisRight.also {
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.setDrawLabels(false)
                it.setDrawTopYLabelEntry(false)
                it.setLabelCount(0, false)
            }
            chart.xAxis.also {
                it.position = XAxis.XAxisPosition.BOTTOM
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false)
                it.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
                it.setLabelCount(if (list.size > 12) list.size / 2 else list.size, false)
                it.setAvoidFirstLastClipping(false)
                it.labelRotationAngle = 0f
                it.granularity = 1f
                it.isGranularityEnabled = true
                it.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        val result = value.toInt()
                        return if (result in 0 until values.size) values[result].date else ""
                    }
                }
            }
            val sets = listOf(LineDataSet(valueSet3, "")).also {
                it.forEach { set ->
                    set.lineWidth = chart.context.dip(1).toFloat() / 2
                    set.highLightColor = Color.RED
                    set.setDrawValues(false)
                    set.valueTextColor = Color.RED
                    set.valueTextSize = 12f
                    set.setDrawCircleHole(false)
                    set.setDrawCircles(true)
                    set.setCircleColors(listOf(0xffff5555.toInt()))
                    set.circleRadius = chart.context.dip(1).toFloat()
                    set.mode = LineDataSet.Mode.CUBIC_BEZIER
                    set.setDrawFilled(true)
                    set.fillAlpha = 30
                    set.fillColor = Color.RED
                    set.setDrawHighlightIndicators(true)
                    set.color = Color.RED
                    set.setCircleColors(listOf(Color.RED))
                    set.valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            return "%.0f".format(value)
                        }
                    }
                }
            }
            chart.isHighlightPerTapEnabled = false
            // Cleared together with the pressure chart when the list is empty, since both come
            // from the same response.
            chart.data = if (list.isEmpty()) null else LineData(sets)
            chart.fitScreen()
            chart.notifyDataSetChanged()
            chart.invalidate()
            chart.animate()
        }
    }
}
