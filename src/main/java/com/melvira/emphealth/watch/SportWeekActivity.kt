/*
 * Shows one week of exercise history: it picks a Monday-to-Sunday range, posts it with the stored
 * user id to the motion-week endpoint, and fills summary texts, a per-day step bar chart and a
 * heart-rate line chart. onCreate sets up the range and the date picker in ui(), then calls
 * getData(). Every successful fetch rebuilds sportWeekList and then redraws both charts from it.
 * segmentBegin and segmentEnd are the shared range that getData sends, and choosing a different
 * week in the dialog replaces them and fetches again.
 */
package com.melvira.emphealth.watch

import android.app.Dialog
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Html
import android.view.View
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.datas.v6MotionWeek
import com.melvira.emphealth.datas.v6pomotionWeekList
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.util.timeUtil
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.kdate
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.next
import com.yunsean.dynkotlins.extensions.showBottomDialog
import kotlinx.android.synthetic.main.activity_sport_week.*
import kotlinx.android.synthetic.main.dialog_choice_date.view.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * Lays out the week with its summary figures and the two charts.
 */
class SportWeekActivity : BaseActivity() {

    /**
     * Holds the days of the last fetched week in response order. getData rebuilds it, and both
     * chart methods read it, using each item's position as the x value.
     */
    private val sportWeekList: MutableList<v6pomotionWeekList> = ArrayList<v6pomotionWeekList>()
    /**
     * index is the day's position in sportWeekList and becomes the x value. The date is carried
     * along only as entry data.
     */
    private data class HrDataItem(val index: Long, val date: String, val yHrValue: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sport_week)
        setTitle("历史记录", true)
        // ui() sets the range to the current week before getData() reads it.
        ui()
        getData()

    }


    /*
        选择日期
     */
    var segmentBegin = Calendar.getInstance(Locale.CHINA)
    /**
     * Both ends of the range are Calendars that keep the source date's time of day, not midnight.
     * segmentBegin falls on a Monday and segmentEnd on the following Sunday.
     */
    var segmentEnd = Calendar.getInstance(Locale.CHINA)
    private fun ui() {
        segmentEnd = Calendar.getInstance(Locale.CHINA)
        segmentBegin = segmentEnd.clone() as Calendar
        segmentBegin.firstDayOfWeek = Calendar.MONDAY
        segmentEnd.firstDayOfWeek = Calendar.MONDAY
        // Moves the start back to this week's Monday. The end is then taken from that Monday, so
        // it is the Sunday six days later.
        segmentBegin = getFirstDateOfWeek(segmentBegin.time)
        segmentEnd = getLastDateOfWeek(segmentBegin.time)

        // The label shows the range as two kdate strings, Monday then Sunday.
        act.aswWeekDate.text = "${getFirstDayOfWeek(segmentBegin.time)}-${getLastDayOfWeek(segmentBegin.time)}"

        act.aswWeekDate.let { it.setOnClickListener {
            showBottomDialog(this, R.layout.dialog_choice_date, object :OnSettingDialogListener{
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    contentView.title.text = "运动时间选择"
                    // The picker opens on the Monday of the range now shown.
                    contentView.picker.setTime(segmentBegin.timeInMillis)
                }
            },  intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    // Only the OK button can change the range. Cancel falls through to the dismiss
                    // below.
                    if(clickedView.id==R.id.ok){
                        val select = contentView.picker.date
                        select.firstDayOfWeek = Calendar.MONDAY
                        logUtil.show("select:${kdateTime(select)}     compare:${segmentBegin.get(Calendar.WEEK_OF_YEAR) == select.get(Calendar.WEEK_OF_YEAR)}")
                        // The week is compared by WEEK_OF_YEAR only. Picking another day of the
                        // week already shown does nothing, with no update and no fetch.
                        if (segmentBegin.get(Calendar.WEEK_OF_YEAR)!= select.get(Calendar.WEEK_OF_YEAR)){
                            act.aswWeekDate.text = "${getFirstDayOfWeek(select.time)}-${getLastDayOfWeek(select.time)}"
                            // Both ends are derived from the picked date, so the range becomes
                            // that date's Monday through Sunday.
                            segmentBegin = getFirstDateOfWeek(select.time)
                            segmentEnd = getLastDateOfWeek(select.time)
                            logUtil.show("begin:${kdateTime(segmentBegin)}    end:${kdateTime(segmentEnd)}")
                            getData()
                        }
                    }
                    // This runs for both buttons, so the dialog closes whether or not the week
                    // changed.
                    dialog.dismiss()
                }
            })
        } }

    }

    /**
     * 取得当前日期所在周的第一天
     */
    fun getFirstDayOfWeek(date: Date?): String {
        // The result is Monday whatever the default locale's first day of week.
        val c = Calendar.getInstance()
        c.time = date
        // A Sunday (DAY_OF_WEEK 1) is first moved back to Saturday, so it is treated as the end of
        // the Monday-based week, not the start.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            c.add(Calendar.DAY_OF_MONTH, -1)
        }
        val day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1
        // DAY_OF_WEEK minus one gives Monday=1 through Saturday=6, and adding 1 minus that lands
        // on Monday. For a Wednesday that is 4-1=3, a shift of -2. For a Sunday, Saturday gives 6,
        // a shift of -5.
        c.add(Calendar.DATE, 1 - day_of_week)
        return kdate(c.time)
    }

    /**
     * 取得当前日期所在周的最后一天
     */
    fun getLastDayOfWeek(date: Date?): String {
        val c = Calendar.getInstance()
        c.time = date
        // A Sunday is already the last day, so its own date is returned.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            return kdate(date)
        val day_of_week = c.get(Calendar.DAY_OF_WEEK)
        // Adding 8 minus DAY_OF_WEEK reaches Sunday. Monday (2) moves +6 and Saturday (7) moves
        // +1.
        c.add(Calendar.DATE, 8 - day_of_week)
        return kdate(c.time)
    }


    /**
     * 获得当前星期的一天
     */
    fun getFirstDateOfWeek(date: Date): Calendar {
        val c = Calendar.getInstance()
        c.time = date
        // This is the same rule as getFirstDayOfWeek, returning the Calendar instead of text.
        // Monday comes out, and the input's time of day is kept.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            c.add(Calendar.DAY_OF_MONTH, -1)
        }
        val day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1
        c.add(Calendar.DATE, 1 - day_of_week)
        return c
    }

    /**
     * 当前星期的最后一天
     */
    fun getLastDateOfWeek(date: Date): Calendar {
        val c = Calendar.getInstance()
        c.time = date
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            // A Sunday input comes back as the same Calendar instance, unchanged.
            return c
        val day_of_week = c.get(Calendar.DAY_OF_WEEK)
        // The same arithmetic as getLastDayOfWeek: Monday moves +6 and Saturday +1. The time of
        // day is kept.
        c.add(Calendar.DATE, 8 - day_of_week)
        return c
    }


    /**
     * 获取数据
     */

    fun getData() {

        val  requestHistoryDataPara = JSONObject()
        // Both bounds are sent as epoch milliseconds written as strings.
        requestHistoryDataPara.put("endTime", segmentEnd.time.time.toString())
        requestHistoryDataPara.put("startTime", segmentBegin.time.time.toString())
        // The user id comes from the "def2" preferences under "mUserId", with 0 if it was never
        // stored.
        requestHistoryDataPara.put("userId", PreferencesProviderUtils.getLong(applicationContext,"def2","mUserId",0))

        val body: RequestBody = RequestBody.create("application/json".toMediaTypeOrNull(), requestHistoryDataPara.toString())

        logUtil.show("requestHistoryDataPara:$requestHistoryDataPara    startdate:${kdate(segmentBegin)}   enddate:${kdate(segmentEnd)} ")


        // Sends the user token with the JSON body. The block below handles the response, and error
        // handles failures.
        UserApi.api.findMotionWeek(Application.application.userToken,body).next {
            logUtil.show("findMotionweek return:${it}")
            // The response's data field holds the week as JSON and is parsed into v6MotionWeek.
            val week = Gsons.gson.fromJson(it.data, v6MotionWeek::class.java)
            // The week's list must be present; a null pomotionWeekList throws at this !!.
            logUtil.show("realsize:${week.pomotionWeekList!!.size()}")
            runOnUiThread {
                logUtil.show("setWeekData")

                act.aswAvgHr.text=week.avgHeart.toString()
                act.aswAvgStep.text=week.avgStepDay.toString()
                act.aswFrequencyTv.text=week.motionNum.toString()
                // A missing sumDuration leaves the text null, so the view shows nothing.
                act.aswDurationTv.text =  week.sumDuration?.toInt()?.let { timeUtil.secToTime2(it) }
                // The distance is divided by 1000 and shown with two decimals, so 2345 gives
                // "2.35" and a missing value gives "0.00".
                act.aswDistanceTv.text = Html.fromHtml("<font color=\\\"#ff0e0e0e\\\"><big><big>" + "%.2f".format((week.motionDistance ?: 0) / 1000.0) + "</big></big></font>" + "<font color=\\\"#ff0e0e0e\\\"><small><small>公里</small></small></font>" )
                act.aswDaysTv.text ="运动天数"+week.motionDays.toString()+"天"


            }

            // The list and both charts are replaced by the response's days, so a week with none
            // clears them. View work is posted with runOnUiThread.
            sportWeekList.clear()
            if  (week.pomotionWeekList!!.size() != 0) {
                // Each element is parsed separately into v6pomotionWeekList, in order, so its
                // position becomes the day slot on both charts.
                for ( i in 0 ..  week.pomotionWeekList!!.size() -1 ) {
                    val item: v6pomotionWeekList = Gsons.gson.fromJson(week.pomotionWeekList?.get(i) , v6pomotionWeekList::class.java )
                    logUtil.show("item1 date:${item.motionDate}     item1 infos:${item.motionNum}")
                    sportWeekList.add(item)
                }
            }
            // The charts are drawn only after sportWeekList has been fully rebuilt, because both
            // read it.
            runOnUiThread {
                logUtil.show("setWeekData")
                setStepBarChart()
                setHrLineChart()
            }
        }.error {
            // A failure is only logged. The summary texts and charts keep whatever the last
            // successful fetch showed.
            it.printStackTrace()

            logUtil.show("findMotion err:${it.message}")
        }
    }



    /**
     * 步数柱状图配置
     */

    private fun setStepBarChart() {
        val entries = ArrayList<BarEntry>()
        val steps = ArrayList<Int>()
        val colors = ArrayList<Int>()

        logUtil.show("sportWeekList.size:${sportWeekList.size}")
        // The x value is the list position. A day whose motionStep is null gets no bar but keeps
        // its slot, so later days stay under the right label.
        for ( i in 0 until sportWeekList.size) {
            sportWeekList[i].motionStep?.let {
                steps.add(it)
                entries.add(BarEntry(i.toFloat(), it.toFloat()))
                val rnd = Random()
                // Each bar gets a new random color, so colors change on every redraw.
                colors.add(Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)))
            }
        }

        val barDataSet = BarDataSet(entries, "步数")

        val barData = BarData(barDataSet)

        // 自定义
        act.aswStepBarChart.data = barData
        act.aswStepBarChart.backgroundColor = Color.WHITE
        act.aswStepBarChart.xAxis.setDrawGridLines(false)//画格子线x轴
        act.aswStepBarChart.axisLeft.setDrawGridLines(true)//画格子线y轴

        // 隐藏描述
        act.aswStepBarChart.description.isEnabled = false
        // 隐藏图例
        act.aswStepBarChart.legend.isEnabled = false
        // x y 轴
        act.aswStepBarChart.xAxis.apply {
            setDrawGridLines(false)//画格子线 x
            setPosition(XAxis.XAxisPosition.BOTTOM)
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    val num = value.toInt()
                    // Positions 0 to 6 map to Monday through Sunday. Any other position shows
                    // "--".
                    return when(num) {
                        0-> "周一"
                        1-> "周二"
                        2-> "周三"
                        3-> "周四"
                        4-> "周五"
                        5-> "周六"
                        6-> "周日"
                        else -> {"--"}
                    }
                }
            }
            // Asks for seven labels, one per day of the week.
            setLabelCount(7, false)
        }
        act.aswStepBarChart.axisLeft.apply {
            setDrawGridLines(true)
            // The axis spans the step values with a margin of 10 on each side. Steps 3000 and 8000
            // give 2990 to 8010. With no steps the axis runs from -10 to 10.
            axisMaximum = (steps.maxOrNull()?.toFloat() ?: 0).toFloat() + 10f
            axisMinimum = (steps.minOrNull()?.toFloat() ?: 0).toFloat() - 10f
        }
        act.aswStepBarChart.axisRight.isEnabled = false

        // 颜色
        barDataSet.colors = colors

        // 刷新
        act.aswStepBarChart.notifyDataSetChanged()
        act.aswStepBarChart.invalidate()
        // The bars grow in over two seconds.
        act.aswStepBarChart.animateY(2000)
    }

    private fun setHrLineChart() {
        val dataCollection: ArrayList<HrDataItem?> = ArrayList()

        // Only days that have both a date and a heart value become points. Skipped days leave a
        // gap in x because each point keeps its list index.
        sportWeekList.forEachIndexed { index, weekItem ->
            if (weekItem!=null
                    && weekItem.motionDate != null
                    && weekItem.motionHeart != null) {
                val item: HrDataItem? = weekItem.motionHeart!!.let {  heart -> HrDataItem(index.toLong(),weekItem.motionDate!!,heart) }
                if (item!=null) {
                    dataCollection.add(item)
                }
            }
        }

        // minHr adds 10 to the lowest heart value and maxHr adds 5 to the highest. With no points
        // both are 0.
        val minHr = if (dataCollection.isEmpty()) { 0 } else { (dataCollection.minByOrNull { it!!.yHrValue }?.yHrValue ?: 0) + 10 }
        val maxHr = if (dataCollection.isEmpty()) { 0 } else { (dataCollection.maxByOrNull { it!!.yHrValue }?.yHrValue ?: 0) + 5 }

        // Each entry keeps its HrDataItem as data, so a highlighted point can be traced back to
        // its day.
        val entries = dataCollection.map { Entry(it!!.index.toFloat(), it.yHrValue.toFloat(), it) }
        logUtil.show("sportWeekListsize:${sportWeekList.size}")

        act.aswHrChart!!.apply {
            // Only horizontal zoom is allowed, so the fixed y range set below stays in place.
            this.setScaleYEnabled(false)//不允许y轴缩放
            this.setScaleXEnabled(true)//允许x轴缩放
            this.animateX(500)
            this.setAutoScaleMinMaxEnabled(false)
        }

        // 设置描述
        val desc = act.aswHrChart!!.description
        desc.text=""
        desc.setPosition(act.aswHrChart.context.sp(20).toFloat(), act.aswHrChart.context.sp(18).toFloat())
        desc.textAlign = Paint.Align.LEFT
        // The description text is empty and tiny, so no description shows.
        desc.setTextSize(1f)
        // 设置图列
        val legend = act.aswHrChart!!.legend
        // NONE hides the legend's color marker.
        legend.form = Legend.LegendForm.NONE
        //设置y轴
        val leftAxis = act.aswHrChart!!.axisLeft
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(true)// 设置Y轴上的刻度线
        leftAxis.setDrawTopYLabelEntry(false)// 不显示Y轴顶部的值
        leftAxis.enableGridDashedLine(5.0f,5.0f,15.0f)// 启用网格虚线
        // The axis is scaled from minHr and maxHr. For heart values 60 to 120, minHr 70 gives a
        // minimum of 56 and maxHr 125 gives a maximum of 150. With no points both bounds are 0.
        leftAxis.setAxisMinimum(minHr * 0.8f) // 设置y轴最小值
        leftAxis.setAxisMaximum(maxHr * 1.2f) // 设置y轴最大值
        leftAxis.setLabelCount(6, false)
        //设置右侧y轴
        val rightAxis = act.aswHrChart!!.axisRight
        rightAxis.setDrawAxisLine(false)// 不显示y轴线
        rightAxis.setDrawGridLines(false)// 隐藏网格
        rightAxis.setDrawLabels(false)// 不显示右侧标签
        rightAxis.setDrawTopYLabelEntry(false)// 不显示Y轴顶部的值
        rightAxis.setLabelCount(0, false)
        //设置x轴
        val xAxis = act.aswHrChart!!.xAxis
        // 设置X轴在底部
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        //  禁用x轴上的轴线
        xAxis.setDrawAxisLine(false)
        // 不显示网格
        xAxis.setDrawGridLines(false)
        // Together with granularity 1 below, this allows at most six labels, and only at whole day
        // positions.
        xAxis.setLabelCount(6, false)
        xAxis.setAvoidFirstLastClipping(false)
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                val num = value.toInt()
                return when(num) {
                    0-> "周一"
                    1-> "周二"
                    2-> "周三"
                    3-> "周四"
                    4-> "周五"
                    5-> "周六"
                    6-> "周日"
                    else -> "--"
                }
            }
        }
        // A step of 1 keeps the labels on whole indices, so the formatter never gets a fraction
        // between days.
        xAxis.granularity = 1f
        xAxis.setGranularityEnabled(true)

        // 对图表中的数据进行配置
        val sets = listOf(LineDataSet(entries, ""))
        sets.forEach {
                it.apply {
                    // The line is half of one dp, converted to pixels.
                    lineWidth = act.aswHrChart.context.dip(1).toFloat() / 2
                    highLightColor = Color.RED
                    setDrawValues(false)
                    valueTextColor = Color.RED
                    valueTextSize = 12f
                    setDrawCircleHole(false)
                    setDrawCircles(false)
                    setCircleColors(listOf(0xFFFF5555.toInt()))
                    setCircleRadius(act.aswHrChart.context.dip(1).toFloat())
                    mode = LineDataSet.Mode.CUBIC_BEZIER
                    // The list has one set, so the area under the curve is always filled, in red
                    // at alpha 30.
                    setDrawFilled(sets.size < 32)
                    fillAlpha = 30
                    fillColor = Color.RED
                    setDrawHighlightIndicators(true)

                    color = Color.RED
                    setCircleColors(listOf(Color.RED))
                    valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            return "%.0f".format(value)
                        }
                    }
                }
        }

        // Tapping does not highlight points. Highlight indicators are set up but are not shown by
        // taps.
        act.aswHrChart.setHighlightPerTapEnabled(false) //禁用点击高亮

        // An empty week leaves the chart with no data. A week whose days lack heart values still
        // gets an empty line set.
        act.aswHrChart.data = if (sportWeekList.isEmpty()) { null }else{ LineData(sets) }
        // Resets any horizontal zoom left over from the previous week, so the new data starts
        // fully in view.
        act.aswHrChart.fitScreen()

        // 刷新
        act.aswHrChart.apply {
            this.notifyDataSetChanged()
            this.invalidate()
            this.animate()
        }
    }

}
