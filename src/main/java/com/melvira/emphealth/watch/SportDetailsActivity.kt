/*
 * Shows the details of one recorded workout: the route on an AMap map, summary figures,
 * heart-rate, health, pace and altitude charts, heart-zone bars and a share action. onCreate
 * forwards saved state to the MapView, sets up the map, the user header and placeholder zone bars,
 * and requests the record from UserApi when an "id" extra is present. The response callback parses
 * each nested JSON part with Gson into the activity's lists. It then fills the text views on the
 * UI thread and calls the route and chart builders, which read those lists and startTime. Sharing
 * runs share → Glide load of the map snapshot → ShareRequestListener → save, which captures the
 * scroll view and opens a share chooser, while the lifecycle overrides forward each event to the
 * MapView.
 */
package com.melvira.emphealth.watch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.UiSettings
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Sketch
import com.dylan.uiparts.textview.SmartTextView
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.bean.baseInfo
import com.melvira.emphealth.bean.gpsInfo
import com.melvira.emphealth.datas.v6MotionGps
import com.melvira.emphealth.datas.v6MotionPaces
import com.melvira.emphealth.datas.voAltitude
import com.melvira.emphealth.datas.voAltitudeItem
import com.melvira.emphealth.datas.voHealMap
import com.melvira.emphealth.datas.voHealth
import com.melvira.emphealth.datas.voHeart
import com.melvira.emphealth.datas.voHeartv6Motion
import com.melvira.emphealth.datas.voMotionHearts
import com.melvira.emphealth.datas.voMotionInfo
import com.melvira.emphealth.Application
import com.melvira.emphealth.model.motionInfoResult
import com.melvira.emphealth.util.dateTimeUtil
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.timeUtil
import com.melvira.emphealth.views.AutoRoundedRectView
import com.melvira.emphealth.views.MapContainer
import com.melvira.emphealth.views.RoundedRectView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.yunsean.dynkotlins.extensions.dip2px
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.next
import com.zhy.android.percent.support.PercentLinearLayout

import io.reactivex.Observable

import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import kotlin.math.floor

import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.litepal.LitePal

class SportDetailsActivity : BaseActivity() {

    /**
     * Raw workout start time from the server. It is set on the UI thread just before setPaceLine
     * runs, and setPaceLine needs it to parse with StrToDate's "yyyy-MM-dd HH:mm:ss.SSS" pattern.
     */
    private var startTime:String ?=null
    /**
     * Parsed records from the server response, appended in the getDataFromServer callback before
     * the UI block reads them: heart samples feed setHrChart, paces feed setPaceLine, altitude
     * items feed setAltitudeChart and GPS points feed showRecordV2.
     */
    private val v6MotionHeartsList: MutableList<voMotionHearts> = mutableListOf()
    private val v6MotionPacesList: MutableList<v6MotionPaces> = mutableListOf()
    private val voAltitudeList: MutableList<voAltitudeItem> = mutableListOf()
    private val voHealMapList: MutableList<voHealMap> = mutableListOf()
    private val v6MotionGpsList: MutableList<v6MotionGps> = mutableListOf()
    /**
     * Map controller taken from the MapView in initMap. Later methods dereference it with !!, so
     * initMap must run before them, as it does in onCreate.
     */
    private var aMap: AMap? = null
    private var mUiSettings: UiSettings? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sport_details)
        val id=getIntent().getStringExtra("id")
        setTitle("运动详情", true, null, R.drawable.share2)
        // The MapView must receive onCreate with the saved state before initMap asks it for its
        // map, which is why this call comes first.
        act.findViewById<MapView>(R.id.sportDetailsMap).onCreate(savedInstanceState)
        initMap()
        initBaseData()
        // Sets the share icon, links the map container to the scroll view, draws placeholder zone
        // bars and installs the expand and locate click handlers. setHrLine later overwrites the
        // bars with real values.
        ui()
        inputData()
        // Without an "id" extra nothing is fetched and the page keeps its placeholders. A
        // non-numeric id makes toInt throw NumberFormatException.
        if(id!=null){
            getDataFromServer(id.toInt())
        }
    }


    /**
     * Shows a cancelable wait dialog, fetches one workout by id with the user token, and parses
     * the response into the activity's lists before updating the UI. The dialog is dismissed only
     * at the end of the UI block. The error branch only logs, so after an error the dialog stays
     * until the user cancels it by touch or back.
     */
    private fun getDataFromServer(id:Int){
        val dialog=Dialogs.showWait(this, R.layout.dialog_wait4, R.style.WaitStyle)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        UserApi.api.findMotionsInfoById(Application.application.userToken,id.toString()).next {
            // The response is parsed in layers: data becomes a motionInfoResult whose fields are
            // themselves JSON elements, and each is parsed again into its own type. voHeart's
            // v6Motion sits one level deeper still.
            var data=Gsons.gson.fromJson(it.data, motionInfoResult::class.java)
            val  itemvoMotionInfo= Gsons.gson.fromJson(data.voMotionInfo, voMotionInfo::class.java)
            val itemvoHeart=Gsons.gson.fromJson(data.voHeart, voHeart::class.java)
            val itemvoHeartv6Motion=Gsons.gson.fromJson(itemvoHeart.v6Motion,voHeartv6Motion::class.java)
            val itemvoHealth=Gsons.gson.fromJson(data.voHealth, voHealth::class.java)
            logUtil.show("itemvoHealth:"+itemvoHealth.voHealMap)
            val itemvoAltitude=Gsons.gson.fromJson(data.voAltitude, voAltitude::class.java)
            // size() is called on a JSON array. A missing array gives 0, and the loop adds
            // nothing. The same pattern is repeated below for altitude, heart and GPS records.
            val length=data.v6MotionPaces?.size()?:0
            for(i in 0 until length) {
                val itemv6MotionPaces = Gsons.gson.fromJson(data.v6MotionPaces?.get(i), v6MotionPaces::class.java)
                this.v6MotionPacesList.add(itemv6MotionPaces)
            }
            val length2=itemvoAltitude.voHealthInfos?.size()?:0
            for(i in 0 until length2) {
                val itemvoAltitudeItem = Gsons.gson.fromJson(itemvoAltitude.voHealthInfos?.get(i), voAltitudeItem::class.java)
                this.voAltitudeList.add(itemvoAltitudeItem)
            }
            val length3=itemvoHeart.v6MotionHearts?.size()?:0
            for(i in 0 until length3) {
                val item = Gsons.gson.fromJson(itemvoHeart.v6MotionHearts?.get(i), voMotionHearts::class.java)
                this.v6MotionHeartsList.add(item)
            }
            val length4=data.v6MotionGps?.size()?:0
            for(i in 0 until length4) {
                val item = Gsons.gson.fromJson(data.v6MotionGps?.get(i), v6MotionGps::class.java)
                this.v6MotionGpsList.add(item)
            }


            // The parsing above runs inside the request callback. Every view update is posted with
            // runOnUiThread so it happens on the main thread.
            runOnUiThread{
                // The route is drawn first, from v6MotionGpsList filled just above.
                showRecordV2()
                // Keeps the first 19 characters, the "yyyy-MM-dd HH:mm:ss" part. A shorter string
                // throws. A null startTime shows the text "null", because toString is called on
                // the null result.
                act.findViewById<TextView>(R.id.asdTimeTv).text = itemvoMotionInfo.startTime?.substring(0, 19).toString()
                // This must be set before setPaceLine below, which parses it as the start of the
                // first pace interval.
                this.startTime=itemvoMotionInfo.startTime
                // Converts metres to kilometres with two decimals: a distance of "5230" shows
                // 5.23. A null distance shows 0.00, and a non-integer string makes toInt throw.
                act.findViewById<TextView>(R.id.asdDistanceTv).text = String.format("%.2f",(itemvoMotionInfo.distance?.toInt() ?: 0).toDouble().div(1000))
                act.findViewById<TextView>(R.id.asdStepTv).text =itemvoMotionInfo.steps
                // Uses the same scaling by 1000: an avgSpeed of "2500" shows 2.50.
                act.findViewById<TextView>(R.id.asdSpeedTv).text =String.format("%.2f",((itemvoMotionInfo.avgSpeed?.toInt() ?: 0).toDouble()/1000))
                act.findViewById<TextView>(R.id.asdDayTv).text = "第${itemvoMotionInfo.motionDay}天运动"

                // Divides the calorie value by 1000.0: "123456" shows 123.46. A null calorie
                // passes null to String.format, which prints "null".
                act.findViewById<TextView>(R.id.asdCalorieTv).text =String.format("%.2f", itemvoMotionInfo.calorie?.toFloat()?.div(1000.0))
                act.findViewById<TextView>(R.id.asdDurationTv).text =itemvoMotionInfo.motionDuration?.let {it ->
                    timeUtil.secToTime(
                        it.toInt()
                    )
                }
                act.findViewById<TextView>(R.id.asdHrTv).text = itemvoMotionInfo.avgHeart
                act.findViewById<TextView>(R.id.asdPaceTv).text = itemvoMotionInfo.avgPace?.let {it ->
                    timeUtil.secToTime2(
                        it.toInt()
                    )
                }
                act.findViewById<TextView>(R.id.asdAvgHrTv).text=itemvoHeart.avgHeart
                act.findViewById<TextView>(R.id.asdMaxHrTv).text=itemvoHeart.maxHeart
                setHrChart()
                // Fills the five zone bars and the pie chart from the zone times in the nested
                // v6Motion object parsed above.
                setHrLine(itemvoHeartv6Motion)
                act.findViewById<TextView>(R.id.asdAvgDistanceMinTv).text = "${itemvoHealth.avgDistance}米/分"
                // Steps per minute with integer division: 3000 steps over 1800 s gives
                // 3000*60/1800 = 100. A null duration falls back to 1, but a duration of "0"
                // divides by zero and throws ArithmeticException.
                act.findViewById<TextView>(R.id.asdAvgStepsMinTv).text = "${(itemvoMotionInfo.steps?.toInt() ?: 0)*60/(itemvoMotionInfo.motionDuration?.toInt() ?: 1)}步/分"
                act.findViewById<TextView>(R.id.asdAvgHrMinTv).text = "${itemvoHealth.avgHeart}BPM"

                setHealthChart(itemvoHealth)

                // Needs startTime, assigned a few lines above, and v6MotionPacesList.
                setPaceLine()

                act.findViewById<TextView>(R.id.asdMaxAltitude).text = "${itemvoAltitude.maxAlt}"
                act.findViewById<TextView>(R.id.asdMinAltitude).text = "${itemvoAltitude.minAlt}"

                setAltitudeChart()

                // Reached only if every step above succeeded. An exception earlier in this block
                // leaves the dialog showing.
                dialog.dismiss()
            }

        }.error { logUtil.show("getDataFromServer err:$it") }
    }

    /**
     * Draws heart, step and distance from the health map as three lines that share one x index and
     * one left axis. Entry i on every line comes from the i-th map entry in the map's iteration
     * order. The map and all three fields are dereferenced with !!, so a null map or a null field
     * in any entry throws.
     */
    private fun setHealthChart(itemvoHealth: voHealth){
        val yValueListHr = ArrayList<Int>()
        val xLabel = ArrayList<String>()
        val valuesHr = ArrayList<Entry>()
        val valuesStep = ArrayList<Entry>()
        val valuesDistance = ArrayList<Entry>()
        var index=0
        itemvoHealth.voHealMap!!.forEach {
            // The index always equals xLabel.size here, so this appends. Label i is the HH:mm time
            // that HealthTimeFormatter shows under x = i.
            xLabel.add(index, timeUtil.formatUTC(it.key.toLong(), "HH:mm"))
            valuesHr.add(Entry(index.toFloat(), it.value.heart!!.toFloat()))
            valuesStep.add(Entry(index.toFloat(), it.value.step!!.toFloat()))
            valuesDistance.add(Entry(index.toFloat(), it.value.dis!!.toFloat()))
            logUtil.show("healthdataitem" + index + ":" + timeUtil.formatUTC(it.key.toLong(), "HH:mm").toString()+ "   heart:" +  it.value.heart!!.toFloat() + "    step:" + it.value.step!!.toFloat() + "   dis:" + it.value.dis!!.toFloat())
            // All three series go into one list, so the axis range computed below covers whichever
            // series is largest or smallest.
            yValueListHr.add(it.value.heart!!.toFloat().toInt())
            yValueListHr.add(it.value.step!!.toFloat().toInt())
            yValueListHr.add(it.value.dis!!.toFloat().toInt())
            index++
        }


        // Padding works as minimum + 5 then ×0.8, and maximum + 10 then ×1.2. For values from 60
        // to 150, the axis spans 65×0.8 = 52 to 160×1.2 = 192. An empty map gives 0 to 0.
        var minHr=if(yValueListHr.isEmpty()){
            0
        }else{
            yValueListHr.minOrNull()?.plus(5)
        }
        val maxHr=if(yValueListHr.isEmpty()){
            0
        }else{
            yValueListHr.maxOrNull()?.plus(10)
        }
        logUtil.show("voHealMapList:"+voHealMapList.size)

        val lineChart = act.findViewById<LineChart>(R.id.asdHealthChart)

        lineChart.isScaleYEnabled = false
        lineChart.isScaleXEnabled = true
        lineChart.animateX(500)
        lineChart.setAutoScaleMinMaxEnabled(false)

        lineChart.description.text = ""
        lineChart.description.setPosition(sp(20).toFloat(), sp(18).toFloat())
        lineChart.description.textAlign = Paint.Align.LEFT
        lineChart.description.textSize = 1f

        lineChart.legend.form = Legend.LegendForm.NONE

        val axisLeft = lineChart.axisLeft
        axisLeft.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        axisLeft.setDrawAxisLine(false)
        axisLeft.setDrawGridLines(true)
        axisLeft.setDrawTopYLabelEntry(false)
        axisLeft.gridColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        axisLeft.enableGridDashedLine(5f, 5f, 15f)
        // minHr and maxHr are Int? because of the safe call on minOrNull and maxOrNull, hence
        // these null checks.
        if (minHr != null) {
            axisLeft.axisMinimum  = minHr.toFloat() * 0.8f
        }
        if (maxHr != null) {
            axisLeft.axisMaximum =  maxHr.toFloat() * 1.2f
        }
        // The y axis gets six labels. The forced flag is false, so the library may adjust the
        // exact count.
        axisLeft.setLabelCount(6, false)


        val axisRight = lineChart.axisRight
        axisRight.setDrawAxisLine(false)
        axisRight.setDrawGridLines(false)
        axisRight.setDrawLabels(false)
        axisRight.setDrawTopYLabelEntry(false)
        axisRight.setLabelCount(0, false)

        val xAxis = lineChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)

        xAxis.setLabelCount(6, false)
        xAxis.setAvoidFirstLastClipping(false)
        xAxis.labelRotationAngle = 45f

        // Labels are looked up by x index in xLabel. granularity 1 keeps the axis from asking for
        // labels between whole indices.
        xAxis.valueFormatter = HealthTimeFormatter(xLabel)
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true

        // One dataset per series, in the order heart, step, distance. The shared styling is
        // applied in the loop, and per-series colours are set after it by position.
        val lineDataSets=listOf(LineDataSet(valuesHr, ""),LineDataSet(valuesStep, ""),LineDataSet(valuesDistance, ""))
        for (it in lineDataSets) {
            it.lineWidth = this.dip(1).toFloat() / 2
            it.highLightColor = Color.RED
            it.setDrawValues(false)
            it.valueTextColor = Color.RED
            it.valueTextSize = 12f
            it.setDrawCircleHole(false)
            it.setDrawCircles(false)
            it.circleColors = listOf(-0xaaab)
            it.circleRadius = this.dip(1).toFloat()
            it.mode = LineDataSet.Mode.CUBIC_BEZIER
            it.setDrawFilled(false)
            it.fillAlpha = 30
            it.fillColor = Color.TRANSPARENT
            it.setDrawHighlightIndicators(true)
            // Point values are not drawn because setDrawValues is false, so this formatter does
            // not affect the visible chart.
            it.valueFormatter=HealthValueFormatter(xLabel)
        }
        lineDataSets[0].color=0xFFFE8971.toInt()
        lineDataSets[1].color=0xFFF69D29.toInt()
        lineDataSets[2].color=0xFF2FDAB2.toInt()
        lineDataSets[0].circleColors= listOf(0xFFFE8971.toInt())
        lineDataSets[1].circleColors= listOf(0xFFF69D29.toInt())
        lineDataSets[2].circleColors= listOf(0xFF2FDAB2.toInt())

        lineChart.isHighlightPerTapEnabled = false
        // An empty map sets the data to null, so the chart shows its no-data state instead of
        // empty lines.
        lineChart.data = if (itemvoHealth.voHealMap!!.isEmpty()) null else LineData(lineDataSets)
        // fitScreen resets any earlier zoom so the new data is shown at full width.
        lineChart.fitScreen()
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        lineChart.animate()
    }
    /**
     * Sets a view's height in pixels. The layout params are reassigned only when the height
     * actually changes, which avoids a needless layout request.
     */
    private fun setViewLayoutParams(view: View, nHeight: Int) {
        val params = view.layoutParams
        if (params.height != nHeight) {
           params.height = nHeight
            view.layoutParams = params
        }
    }
    /**
     * Returns null for a null input, and also for any string that does not match the full pattern,
     * including the ".SSS" part. Parse errors are caught and printed, never thrown. The pattern
     * uses "HH" and the default time zone and locale.
     */
    fun StrToDate(strdate: String?): java.sql.Date? {
        if(strdate==null){
            return null
        }
        // A new formatter is created per call. The pattern requires milliseconds, so "yyyy-MM-dd
        // HH:mm:ss" without ".SSS" returns null.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        var date: java.sql.Date? = null
        try {
            date = java.sql.Date(formatter.parse(strdate).getTime())
        } catch (e: Exception) {
            println("StrToDate() " + strdate + " err:" + e)
        }
        return date
    }
    /**
     * Builds one bar per pace record. The first bar is the gap from the workout start (startTime)
     * to the first record. Each later bar is the gap between record i and record i+1, as returned
     * by timeUtil.getDiffSec. startTime must parse with StrToDate, otherwise the `!!` throws;
     * record times are read as in the loop, as date strings or raw timestamps.
     */
    private fun setPaceLine(){
        // Nothing is drawn when there are no pace records, and the bar view keeps its layout
        // height.
        if(v6MotionPacesList.size!=0){
            val paceList = ArrayList<Int>()
            val first = v6MotionPacesList[0].dataTime
            // The first record's time is parsed as a date string if it contains ':', otherwise as
            // a number. A null or unparseable startTime or first time makes the !! throw.
            paceList.add(timeUtil.getDiffSec(StrToDate(startTime)?.time!!, (if (first?.contains(':') == true) StrToDate(first)?.time else first?.toLong())!!).toInt())
            // Each pair of neighbouring records gives one more bar, so n records give n bars in
            // total, counting the start gap. A single record gives only the start bar.
            val count = v6MotionPacesList.size - 1
            if (count > 0) {
                for (i in 0 until count) {
                    var time1:Long?
                    var time2:Long?
                    // Pace times come either as date strings or as raw timestamps
                    if (v6MotionPacesList[i].dataTime?.contains(':') == true){
                        // The format of record i decides how record i+1 is parsed too, so both
                        // must use the same format. Otherwise the parse or the !! throws.
                        time1= StrToDate(v6MotionPacesList[i].dataTime)?.time!!
                        time2= StrToDate(v6MotionPacesList[i + 1].dataTime)?.time!!
                    }else{
                        time1= v6MotionPacesList[i].dataTime?.toLong()!!
                        time2= v6MotionPacesList[i + 1].dataTime?.toLong()!!
                    }
                    paceList.add(timeUtil.getDiffSec(time1, time2).toInt())
                }

            }

            // The height grows with the bar count: 5 bars give (5 + 1) × 40 = 240, which dip2px
            // converts to pixels.
            setViewLayoutParams(act.findViewById<AutoRoundedRectView>(R.id.asdAutoLine), dip2px((paceList.size + 1) * 40))

            // The view receives the bar count and the list of gaps it draws.
            act.findViewById<AutoRoundedRectView>(R.id.asdAutoLine).setLines(paceList.size, paceList)
        }

    }
    /**
     * Fills the five heart-zone bars (warm-up, fat burning, aerobic, anaerobic, limit) and the pie
     * chart from the zone times in value. A null zone time skips that bar's width update and shows
     * "null" in its label.
     */
    private fun setHrLine(value: voHeartv6Motion) {
        // Only non-null zone times are collected, so max is the longest present zone, and every
        // bar width is its time divided by max.
        val lineList = ArrayList<Int>()
        value?.rsTime?.let { lineList.add(it) }
        value?.rzTimr?.let { lineList.add(it) }
        value?.nlTimeY?.let { lineList.add(it) }
        value?.nlTimeN?.let { lineList.add(it) }
        value?.jxTime?.let { lineList.add(it) }
        // When every zone time is null, max is null. No bar's let block runs, so the !! below is
        // never reached.
        val max = lineList.maxOrNull()
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setLineColor(Color.parseColor("#23C8B1"))
        // The label shows minutes, a double quote, seconds and a single quote: 190 gives
        // floor(190/60) = 3 and 190 % 60 = 10, shown as 3"10'.
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setRightWord("${value?.rsTime?.let{ floor((it / 60.0).toFloat()).toInt() }}\"${value.rsTime?.rem(60)?.toInt()}\'",  Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setLineHeight(18)
        // Widths are relative to the longest zone: with times 190, 565, 167, 66 and 47, max is 565
        // and warm-up gets 190/565 ≈ 0.34 of the full width.
        value?.rsTime?.let {act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setLineWidthPercent(it.toFloat() / max!!)}


        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setLineColor(Color.parseColor("#20C589"))
        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setRightWord("${value?.rzTimr?.let{ floor((it / 60.0).toFloat()).toInt() }}\"${value.rzTimr?.rem(60)?.toInt()}\'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setLineHeight(18)
        value?.rzTimr?.let {act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setLineWidthPercent(it.toFloat() / max!!)}


        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setLineColor(Color.parseColor("#EDBE00"))
        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setRightWord("${value?.nlTimeY?.let{ floor((it / 60.0).toFloat()).toInt() }}\"${value.nlTimeY?.rem(60)?.toInt()}\'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setLineHeight(18)
        value?.nlTimeY?.let {act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setLineWidthPercent(it.toFloat() / max!!)}


        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setLineColor(Color.parseColor("#FF6600"))
        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setRightWord("${value?.nlTimeN?.let { floor((it / 60.0).toFloat()).toInt() }}\"${value.nlTimeN?.rem(60)?.toInt()}\'",  Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setLineHeight(18)
        value?.nlTimeN?.let {act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setLineWidthPercent(it.toFloat() / max!!)}



        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setLineColor(Color.parseColor("#FF2500"))
        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setRightWord("${value?.jxTime?.let { floor((it / 60.0).toFloat()).toInt() }}\"${value.jxTime?.rem(60)?.toInt()}\'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setLineHeight(18)
        value?.jxTime?.let { act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setLineWidthPercent(it.toFloat() / max!!)}




        // The same non-null zone times, collected in the same order, become the pie slices.
        val pieLineList = ArrayList<Int>()
        value?.rsTime?.let { pieLineList.add(it) }
        value?.rzTimr?.let { pieLineList.add(it) }
        value?.nlTimeY?.let { pieLineList.add(it) }
        value?.nlTimeN?.let { pieLineList.add(it) }
        value?.jxTime?.let { pieLineList.add(it) }


        act.findViewById<PieChart>(R.id.asdHrPieChart).description.isEnabled = false
        act.findViewById<PieChart>(R.id.asdHrPieChart).setBackgroundColor(Color.WHITE)
        act.findViewById<PieChart>(R.id.asdHrPieChart).isRotationEnabled = true
        act.findViewById<PieChart>(R.id.asdHrPieChart).dragDecelerationFrictionCoef =.95f
        act.findViewById<PieChart>(R.id.asdHrPieChart).setHighlightPerTapEnabled(true)
        act.findViewById<PieChart>(R.id.asdHrPieChart).legend.isEnabled=false
        val entries = ArrayList<PieEntry>()


        val colors = ArrayList<Int>()
        // Colours go by position in pieLineList, not by zone. They match the bar colours only when
        // all five zone times are present.
        for(i in pieLineList.indices) {
            when (i) {
                0 -> colors.add(Color.parseColor("#23C8B1"))
                1 -> colors.add(Color.parseColor("#20C589"))
                2 -> colors.add(Color.parseColor("#EDBE00"))
                3 -> colors.add(Color.parseColor("#FF6600"))
                4 -> colors.add(Color.parseColor("#FF2500"))
            }
            // A PieEntry with no label. The chart normalises slice sizes itself, so raw seconds
            // can be passed.
            entries.add(PieEntry(pieLineList[i].toFloat()))
        }


        // The dataset label is not shown, since the legend is disabled above.
        val ds = PieDataSet(entries, "运动心率")
        ds.sliceSpace = 2f
        ds.selectionShift = 5f
        ds.colors = colors
        val data = PieData(ds)
        // Values are hidden, so the text colour, size and percent formatter take effect only if
        // value drawing is turned on.
        data.setDrawValues(false)
        data.setValueTextColor(Color.BLUE)
        data.setValueTextSize(8f)
        data.setValueFormatter(PercentFormatter())
        act.findViewById<PieChart>(R.id.asdHrPieChart).data = data
        // Clears any selected slice left from an earlier call.
        act.findViewById<PieChart>(R.id.asdHrPieChart).highlightValues(null)
        act.findViewById<PieChart>(R.id.asdHrPieChart).notifyDataSetChanged()
        act.findViewById<PieChart>(R.id.asdHrPieChart).invalidate()
        act.findViewById<PieChart>(R.id.asdHrPieChart).animate()
    }


    /**
     * Draws altitude over time as one filled line. The y range comes from the non-null samples,
     * and each point carries its AltitudeDataItem for the marker popup.
     */
    private fun setAltitudeChart(){

        // Items with a null time or a null altitude are skipped, but x keeps the item's position
        // in voAltitudeList. AltitudeTimeFormatter looks labels up by position in dataList, so the
        // two agree only when nothing is skipped.
        val dataList = mutableListOf<AltitudeDataItem>()
        voAltitudeList.forEachIndexed { index, item ->

            val time = item.dataTime
            if (time != null) {
                val altitude = item.dataValue
                var dataItem: AltitudeDataItem? = null
                if (altitude != null) {
                    // Altitude is truncated to an Int: "45.8" becomes 45. The time is converted to
                    // an HH:mm label for the axis and the marker.
                    dataItem = AltitudeDataItem(index.toLong(), dateTimeUtil.stampToDate(time, "HH:mm"), altitude.toFloat().toInt())
                }
                dataItem?.let {
                    dataList += it
                }
            }
        }

        // The range is built as (min-10)*0.95 to (max+5)*1.05. For altitudes from 50 to 120 that
        // gives 38 to 131.25.
        val minAltitude=if(dataList.isEmpty()){
            0
        }else{
            dataList.minByOrNull { it.yValue }!!.yValue.minus(10)
        }
        val maxAltitude=if(dataList.isEmpty()){
            0
        }else{
            dataList.maxByOrNull { it.yValue }!!.yValue.plus(5)
        }
        // Each Entry holds its AltitudeDataItem as data, which AltitudeMarkView reads back.
        val values = dataList.map { Entry(it.index.toFloat(), it.yValue.toFloat(), it) }

        val lineChart = act.findViewById<LineChart>(R.id.asdAltitudeChart)
        lineChart.isScaleYEnabled = false
        lineChart.isScaleXEnabled = true
        lineChart.animateX(500)
        lineChart.setAutoScaleMinMaxEnabled(false)
        // A popup marker is attached, but tap highlighting is disabled below, so it appears only
        // when a highlight is set some other way.
        lineChart.marker = AltitudeMarkView(lineChart.context, R.layout.chart_marker)
        lineChart.description.text = ""
        lineChart.description.setPosition(sp(20).toFloat(), sp(18).toFloat())
        lineChart.description.textAlign = Paint.Align.LEFT
        lineChart.description.textSize = 1f


        lineChart.legend.form = Legend.LegendForm.NONE

        val axisLeft = lineChart.axisLeft
        axisLeft.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        axisLeft.setDrawAxisLine(false)
        axisLeft.setDrawGridLines(true)
        axisLeft.setDrawTopYLabelEntry(false)
        axisLeft.gridColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        axisLeft.enableGridDashedLine(5f, 5f, 15f)
        // Applies the padded range described above. With no samples both ends are 0.
        axisLeft.axisMinimum  = minAltitude.toFloat() * 0.95f
        axisLeft.axisMaximum =  maxAltitude.toFloat() * 1.05f
        axisLeft.setLabelCount(6, false)

        val axisRight = lineChart.axisRight
        axisRight.setDrawAxisLine(false)
        axisRight.setDrawGridLines(false)
        axisRight.setDrawLabels(false)
        axisRight.setDrawTopYLabelEntry(false)
        axisRight.setLabelCount(0, false)

        val xAxis = lineChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)

        xAxis.setLabelCount(6, false)
        xAxis.setAvoidFirstLastClipping(false)
        xAxis.labelRotationAngle = 45f

        // Labels are read from dataList by x value, with one label per whole index, as granularity
        // 1 enforces.
        xAxis.valueFormatter = AltitudeTimeFormatter(dataList)
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true

        // A single dataset, so the size < 32 test below is always true and the area under the line
        // is filled.
        val lineDataSets=listOf(LineDataSet(values, ""))
        for (i in lineDataSets) {
            i.lineWidth = this.dip(1).toFloat()  / 2
            i.highLightColor = Color.RED
            i.setDrawValues(false)
            i.valueTextColor = Color.RED
            i.valueTextSize = 12f
            i.setDrawCircleHole(false)
            i.setDrawCircles(false)
            i.circleColors = listOf(-0xaaab)
            i.circleRadius = this.dip(1).toFloat()
            i.mode = LineDataSet.Mode.CUBIC_BEZIER
            i.setDrawFilled(lineDataSets.size < 32 )
            i.fillAlpha = 30
            i.fillColor = Color.RED
            i.setDrawHighlightIndicators(false)
            i.color=Color.RED
            i.setCircleColors(listOf(Color.RED))
            i.valueFormatter=AltitudeValueFormatter()
        }
        lineChart.setHighlightPerTapEnabled(false)
        // The emptiness test uses voAltitudeList, not dataList. A list whose items were all
        // skipped still gets a LineData with an empty dataset.
        lineChart.data = if (voAltitudeList.isEmpty()) null else LineData(lineDataSets)
        lineChart.fitScreen()
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        lineChart.animate()
    }
    /**
     * Popup for a highlighted altitude point. It shows the altitude in metres and the time, and is
     * kept inside the chart's bounds.
     */
    private inner class AltitudeMarkView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {


        /**
         * The cast holds for entries built in setAltitudeChart, each of which carries an
         * AltitudeDataItem. An entry without one would throw ClassCastException.
         */
        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            if (e != null) {
                val data = e.data as AltitudeDataItem
                Sketch.set_tv(this, R.id.chart_marker_tv, "海拔：${data.yValue}m")
                Sketch.set_tv(this, R.id.time, data.date)
            }
            super.refreshContent(e, highlight)
        }

        /**
         * Flips the marker above or left of the point when it would run past the bottom or right
         * edge. With a chart width of 1000 and a marker width of 200, xpos 850 > 800 gives an x
         * offset of -200.
         */
        override fun getOffsetForDrawingAtPoint(xpos: Float, ypos: Float): MPPointF {
            // The bounds come from the view with id sbpChart. When the layout has no such view,
            // the marker is drawn at the point with no offset.
            val chart = act.findViewById<LineChart>(R.id.sbpChart) ?: return MPPointF(0f, 0f)
            val offset = offset
            when  {
                // The offset object is reused between calls, so both axes are always set here.
                ypos >= chart.height - height -> offset.y = -height.toFloat()
                else -> offset.y = 0f
            }
            when  {xpos > chart.width - width -> offset.x = -(width).toFloat()
                else -> offset.x=0f
            }


            return offset
        }
    }
    /**
     * Maps an x value to the HH:mm label of the altitude item at that index in the list. Negative
     * or out-of-range values get no label.
     */
    private class AltitudeTimeFormatter(private val lables:List<AltitudeDataItem>) : ValueFormatter() {
        /**
         * The float is truncated, so 3.7 reads item 3. Only index ranges are checked, so an empty
         * list returns null for every value.
         */
        override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
            return when {
                value < 0 -> null
                value.toInt() >= lables.size -> null
                else -> {
                    lables[value.toInt()].date}
            }
        }

        /**
         * In-range values format as an empty string and out-of-range values as the text "null".
         * Point values are not drawn on this chart.
         */
        override fun getFormattedValue(value: Float): String {
            return when {
                value < 0 -> "null"
                value.toInt() >= lables.size -> "null"
                else -> {
                    ""
                }
            }
        }
    }
    /**
     * One heart sample: x index, the raw time string used as its label, and bpm. It is stored as
     * Entry data for PpgMarkView.
     */
    data class DataItem(val index:Long,val date: String,val yValue: Int)
    /**
     * One altitude sample: x index, HH:mm label and whole metres. It is stored as Entry data for
     * AltitudeMarkView.
     */
    data class AltitudeDataItem(val index:Long,val date: String,val yValue: Int)
    /**
     * Shows a point value as a truncated whole number: 132.9 shows "132".
     */
    private class AltitudeValueFormatter() : ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            return "${value.toInt()}"
        }
    }
    /**
     * Draws the heart-rate samples as one filled red line. Samples with a null time or a null
     * heart value are left out, and each point keeps its DataItem for the popup.
     */
    private fun setHrChart(){
        val dataList = mutableListOf<DataItem>()

        v6MotionHeartsList.forEachIndexed { index, item ->

            val time = item.dataTime
            if (time != null) {
                val heart = item.heart
                var dataItem: DataItem? = null
                if (heart != null) {
                    // The raw dataTime string becomes the label shown on the axis and in the
                    // marker.
                    dataItem = DataItem(index.toLong(), time, heart)
                }
                dataItem?.let {
                    dataList += it
                }
            }
        }

        // Padding works as minimum + 10 then ×0.8, and maximum + 5 then ×1.2. Rates from 70 to 160
        // give an axis from 80×0.8 = 64 to 165×1.2 = 198.
        var minHr=if(dataList.isEmpty()){
            0
        }else{
            dataList.minByOrNull { it.yValue }!!.yValue.plus(10)
        }
        val maxHr=if(dataList.isEmpty()){
            0
        }else{
            dataList.maxByOrNull { it.yValue }!!.yValue.plus(5)
        }
        // As with altitude, x is the index in v6MotionHeartsList, while HrTimeFormatter indexes
        // dataList. The labels line up when no sample is skipped.
        val values = dataList.map { Entry(it.index.toFloat(), it.yValue.toFloat(), it) }

        val lineChart = act.findViewById<LineChart>(R.id.asdHrLineChart)
        lineChart.isScaleYEnabled = false
        lineChart.isScaleXEnabled = true
        lineChart.animateX(500)
        lineChart.setAutoScaleMinMaxEnabled(false)
        // Tap highlighting is disabled below, so this popup shows only for highlights set by other
        // means.
        lineChart.marker = PpgMarkView(lineChart.context, R.layout.chart_marker)

        lineChart.description.text = ""
        lineChart.description.setPosition(sp(20).toFloat(), sp(18).toFloat())
        lineChart.description.textAlign = Paint.Align.LEFT
        lineChart.description.textSize = 1f

        lineChart.legend.form = Legend.LegendForm.NONE

        val axisLeft = lineChart.axisLeft
        axisLeft.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        axisLeft.setDrawAxisLine(false)
        axisLeft.setDrawGridLines(true)
        axisLeft.setDrawTopYLabelEntry(false)
        axisLeft.gridColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        axisLeft.enableGridDashedLine(5f, 5f, 15f)
        axisLeft.axisMinimum  = minHr.toFloat() * 0.8f
        axisLeft.axisMaximum =  maxHr.toFloat() * 1.2f
        axisLeft.setLabelCount(6, false)

        val axisRight = lineChart.axisRight
        axisRight.setDrawAxisLine(false)
        axisRight.setDrawGridLines(false)
        axisRight.setDrawLabels(false)
        axisRight.setDrawTopYLabelEntry(false)
        axisRight.setLabelCount(0, false)

        val xAxis = lineChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.textColor = ContextCompat.getColor(ctx, R.color.colorPrimary)

        xAxis.setLabelCount(6, false)
        xAxis.setAvoidFirstLastClipping(false)
        xAxis.labelRotationAngle = 45f

        // One label per whole index, read from dataList.
        xAxis.valueFormatter = HrTimeFormatter(dataList)
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true

        val lineDataSets=listOf(LineDataSet(values, ""))
        for (i in lineDataSets) {
            i.lineWidth = this.dip(1).toFloat()  / 2
            i.highLightColor = Color.RED
            i.setDrawValues(false)
            i.valueTextColor = Color.RED
            i.valueTextSize = 12f
            i.setDrawCircleHole(false)
            i.setDrawCircles(false)
            i.circleColors = listOf(-0xaaab)
            i.circleRadius = this.dip(1).toFloat()
            i.mode = LineDataSet.Mode.CUBIC_BEZIER
            i.setDrawFilled(lineDataSets.size < 32 )
            i.fillAlpha = 30
            i.fillColor = Color.RED
            i.setDrawHighlightIndicators(true)
            i.color=Color.RED
            i.setCircleColors(listOf(Color.RED))
            i.valueFormatter=HrValueFormatter()
        }
        lineChart.setHighlightPerTapEnabled(false)
        // The test is on the source list, so a list whose samples were all skipped still produces
        // an empty dataset.
        lineChart.data = if (v6MotionHeartsList.isEmpty()) null else LineData(lineDataSets)
        lineChart.fitScreen()
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        lineChart.animate()
    }
    /**
     * Popup for a highlighted heart-rate point, showing bpm and the sample's time string. It is
     * positioned the same way as AltitudeMarkView.
     */
    private inner class PpgMarkView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {


        /**
         * Every entry built in setHrChart carries a DataItem, so the cast holds for them.
         */
        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            if (e != null) {
                val data = e.data as DataItem
                Sketch.set_tv(this, R.id.chart_marker_tv, "心率：${data.yValue}bpm")
                Sketch.set_tv(this, R.id.time, data.date)
            }
            super.refreshContent(e, highlight)
        }

        /**
         * Looks up the view with id sbpChart for its size. Without that view the offset is (0, 0).
         * Otherwise the marker moves up by its height near the bottom edge and left by its width
         * near the right edge.
         */
        override fun getOffsetForDrawingAtPoint(xpos: Float, ypos: Float): MPPointF {
            val chart = act.findViewById<LineChart>(R.id.sbpChart) ?: return MPPointF(0f, 0f)
            val offset = offset
            when  {
                ypos >= chart.height - height -> offset.y = -height.toFloat()
                else -> offset.y = 0f
            }
            when  {xpos > chart.width - width -> offset.x = -(width).toFloat()
                else -> offset.x=0f
            }


            return offset
        }
    }
    /**
     * Maps an x value to the time string of the heart sample at that index. Negative or
     * out-of-range values return null, so no label is drawn.
     */
    private class HrTimeFormatter(private val lables:List<DataItem>) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
            return when {
                value < 0 -> null
                value.toInt() >= lables.size -> null
                else -> {
                    lables[value.toInt()].date}
            }
        }

        /**
         * In-range values format as an empty string and out-of-range values as the text "null".
         */
        override fun getFormattedValue(value: Float): String {
            return when {
                value < 0 -> "null"
                value.toInt() >= lables.size -> "null"
                else -> {
                    ""
                }
            }
        }
    }
    /**
     * Shows a point value as a truncated whole number.
     */
    private class HrValueFormatter() : ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            return "${value.toInt()}"
        }
    }
    /**
     * Fills the header from the logged-in user held by Application. Nothing changes when there is
     * no user.
     */
    private fun initBaseData() {
        val userInfo = Application.application.userInfo
        if (userInfo != null) {
            // A blank avatar URL skips Glide entirely, so the image view keeps whatever the layout
            // set. Otherwise the placeholder shows until the circle-cropped image loads.
            if (!userInfo.headUrl.isNullOrBlank()) {
                Glide.with(ctx).load(userInfo.headUrl)
                    .apply(RequestOptions().placeholder(R.drawable.default_avatar).circleCrop().transform(CircleCrop()))
                    .into(act.findViewById<ImageView>(R.id.asdAvatarIv))
            }
            act.findViewById<TextView>(R.id.asdNicknameTv).text = userInfo.nickname
        }
    }


    /**
     * Fills the summary from the last baseInfo row stored in LitePal. An empty table makes
     * list.size - 1 equal -1 and the get throws.
     */
    private fun showBaseInfo() {
        val list = LitePal.findAll(baseInfo::class.java)
        act.findViewById<TextView>(R.id.asdDistanceTv).text = "${list.get(list.size - 1).getdistance()}"

        act.findViewById<TextView>(R.id.asdStepTv).text = "${list.get(list.size - 1).getfinallyStep()}"

        // Calorie divided by 1000 with two decimals: 123456 shows 123.46.
        act.findViewById<TextView>(R.id.asdCalorieTv).text = String.format("%.2f", (list.get(list.size - 1).getfinallyCalorie().div(1000.toDouble()))).toString()


        act.findViewById<TextView>(R.id.asdDurationTv).text =list.get(list.size - 1).getduration()

        // startTime is stored as a millisecond string, converted to Long and formatted. A
        // non-numeric value throws.
        act.findViewById<TextView>(R.id.asdTimeTv).text = "${list.get(list.size - 1).getstartTime().toLong().kdateTime("yyyy-MM-dd HH:mm:ss")}"

    }

    /**
     * Builds a route from the gpsInfo rows stored in LitePal. Each point is coloured by speed and
     * added to one polyline, and MarkerOptions are prepared for the start, the end and distance
     * thresholds.
     */
    private fun showRecord() {
        val list = LitePal.findAll(gpsInfo::class.java)
        val arrayList = ArrayList<LatLng>()
        val polylineOptions = PolylineOptions()
        val colors = ArrayList<Int>()

        // 0 means the start marker has not been made yet. After the first point it counts the next
        // distance threshold to cross.
        var markerIndex = 0

        for (i in 0 until list.size) {


            Log.e(
                "TAG",
                "time=" + list.get(i).gettime()

            )
            // The camera moves to each point in turn, so it ends centred on the last point before
            // the zoom below.
            aMap!!.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(

                        list.get(i).getlat(), list
                            .get(i).getlng()
                    )

                )
            )
            arrayList.add(
                LatLng(
                    list.get(i).getlat(), list
                        .get(i).getlng()
                )
            )
            polylineOptions.add(
                (LatLng(list.get(i).getlat(), list.get(i).getlng()))
            )



            // Speed bands: below 1 green, below 3 yellow, otherwise red. There is one colour per
            // point, matching the polyline's points.
            if (list.get(i).getspeed() < 1) {
                colors.add(Color.GREEN)
            } else if (list.get(i).getspeed() < 3) {
                colors.add(Color.YELLOW)
            } else {
                colors.add(Color.RED)
            }
            if (markerIndex == 0) {
                val startMarker = MarkerOptions()
                startMarker.position(
                    LatLng(
                        list.get(i).getlat(), list.get(i).getlng()
                    )
                )
                startMarker.icon(
                    (BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sportstartmarker)))
                )
                startMarker.setFlat(true)
                markerIndex++


            }
            if (i == list.size - 1) {
                val endMarker = MarkerOptions()
                endMarker.position(
                    LatLng(
                        list[i].getlat(), list[i].getlng()
                    )
                )
                endMarker.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(
                            resources, R.drawable.sportendmarker
                        )
                    )
                )
                endMarker.setFlat(true)



            }
            // A point whose distance exceeds markerIndex × 20 gets a numbered marker. After the
            // start marker, index 1 needs more than 20, then more than 40, and so on, with at most
            // one marker per point.
            if (list[i].getdistance() > markerIndex * 20) {
                val createstartMarker = MarkerOptions()
                createstartMarker.position(
                    LatLng(
                        list.get(i).getlat(), list.get(i).getlng()
                    )
                )
                // Counts 1 to 9 use their own icons, and any higher count uses the default icon.
                when (markerIndex) {
                    1 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport1kmmarker
                            )
                        )
                    )
                    2 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport2kmmarker
                            )
                        )
                    )
                    3 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport3kmmarker
                            )
                        )
                    )
                    4 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport4kmmarker
                            )
                        )
                    )
                    5 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport5kmmarker
                            )
                        )
                    )
                    6 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport6kmmarker
                            )
                        )
                    )
                    7 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport7kmmarker
                            )
                        )
                    )
                    8 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport8kmmarker
                            )
                        )
                    )
                    9 -> createstartMarker.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.drawable.sport9kmmarker
                            )
                        )
                    )
                    else -> {
                        createstartMarker.icon(
                            BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(
                                    resources, R.drawable.sportdefaultmarker
                                )
                            )
                        )
                    }
                }
                createstartMarker.setFlat(true)
                markerIndex++


            }

        }
        // The colour list lines up with the points, so useGradient blends between neighbouring
        // point colours.
        polylineOptions.colorValues(colors)

        polylineOptions.useGradient(true)


        polylineOptions.width(16f)
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(17f))
        aMap!!.addPolyline(polylineOptions)
    }

    /**
     * Draws the server route from v6MotionGpsList with start, end and per-kilometre markers, then
     * fits the camera to all points. It runs after the data arrives and again from the expand and
     * locate buttons.
     */
    private fun showRecordV2() {

        val arrayList = ArrayList<LatLng>()
        val polylineOptions = PolylineOptions()
        val colors = ArrayList<Int>()

        // Collects every point so the camera can be fitted to the whole route at the end.
        val bounds = LatLngBounds.Builder()
        // Running sum of the points' distance values. Kilometre markers are placed when it passes
        // each multiple of 1000.
        var totalDistance = 0
        // 0 until the start marker is added. After that it is the number of the next kilometre
        // marker.
        var markerIndex = 0
        v6MotionGpsList.forEachIndexed { index,item->
            Log.e(
                "TAG",
                "time=" + item.dataTime
            )
            // latitude and longitude are dereferenced with !!, so a point missing either throws
            // and stops the drawing.
            bounds.include(LatLng(item.latitude!!, item.longitude!!))

            arrayList.add(LatLng( item.latitude!!,  item.longitude!!))
            polylineOptions.add(LatLng( item.latitude!!,  item.longitude!!))

            // A colour is added only when speed is present. Speed bands are below 2, below 4, and
            // 4 or more.
            if(item.speed!=null) {
                if (item.speed!! < 2) {

                    colors.add(Color.parseColor("#3CB371"))
                } else if (item.speed!! < 4) {
                    colors.add(Color.parseColor("#00CDCD"))
                } else {
                    colors.add(Color.parseColor("#EA1A24"))
                }
            }
            // The first point gets the start marker and sets markerIndex to 1, so the kilometre
            // check below starts at 1000.
            if (markerIndex == 0) {
                val startMarker = MarkerOptions()
                startMarker.position(LatLng(item.latitude!!, item.longitude!!))
                startMarker.icon((BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sportstartmarker))))
                startMarker.setFlat(true)
                markerIndex++
                aMap!!.addMarker(startMarker)
            }
            // The last point also gets the end marker. A one-point route gets both start and end
            // at the same place.
            if (index == v6MotionGpsList.size - 1) {
                val endMarker = MarkerOptions()
                endMarker.position(LatLng(item.latitude!!, item.longitude!!))
                endMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sportendmarker)))
                endMarker.setFlat(true)
                aMap!!.addMarker(endMarker)
            }
            // A null distance throws here. The sum is an Int, so fractional metres cannot be
            // added.
            totalDistance+=item.distance!!
            logUtil.show("sum:"+totalDistance)
            // One marker per completed kilometre
            if (totalDistance> markerIndex*1000) {
                // With markerIndex 1, a running total of 1050 > 1000 places the 1 km marker and
                // raises the index to 2, so the next marker needs more than 2000. A single jump
                // past several kilometres still yields only one marker at that point.
                val createstartMarker = MarkerOptions()
                createstartMarker.position(LatLng(item.latitude!!, item.longitude!!))
                // Kilometres 1 to 9 have their own icons. Later kilometres use the default icon.
                when (markerIndex) {
                    1 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport1kmmarker)))
                    2 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport2kmmarker)))
                    3 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport3kmmarker)))
                    4 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport4kmmarker)))
                    5 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport5kmmarker)))
                    6 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport6kmmarker)))
                    7 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport7kmmarker)))
                    8 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport8kmmarker)))
                    9 -> createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sport9kmmarker)))
                    else -> {
                        createstartMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.sportdefaultmarker)))
                    }
                }
                createstartMarker.setFlat(true)
                markerIndex++
                aMap!!.addMarker(createstartMarker)
            }
        }.let {
            // The let runs once on the Unit returned by forEachIndexed, so this block executes
            // after all points are processed.
            polylineOptions.colorValues(colors)
            polylineOptions.useGradient(true)
            polylineOptions.width(16f)
            // Animates the camera to the bounds of every point with 60 pixels of padding,
            // replacing the fixed zoom set in initMap.
            aMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),60))
            aMap!!.addPolyline(polylineOptions)
        }



    }




    /**
     * Takes the map controller once, hides the zoom buttons, shows the compass and sets zoom level
     * 17 until a route is fitted.
     */
    private fun initMap() {
        // A second call keeps the existing controller and only reapplies the settings and zoom.
        if (aMap == null) {
            aMap = act.findViewById<MapView>(R.id.sportDetailsMap).getMap()
        }
        mUiSettings = aMap?.getUiSettings()
        mUiSettings?.setZoomControlsEnabled(false)
        mUiSettings?.setCompassEnabled(true)
        aMap?.moveCamera(CameraUpdateFactory.zoomTo(17f))
    }


    /**
     * Called for the title bar's right button, which shows the share2 icon set in onCreate and ui.
     */
    override fun doRight() {
        share(this)
    }

    private fun ui() {
        // The icon is sized to 25 × 25 dp before it is set, because setCompoundDrawables uses the
        // drawable's bounds as given.
        val drawable: Drawable = resources.getDrawable(R.drawable.share2)
        drawable.setBounds(0, 0, dip2px(25f), dip2px(25f))
        act.findViewById<SmartTextView>(R.id.titlebar_right).setCompoundDrawables(null, null, drawable, null)

        // The map container is given the page's scroll view.
        act.findViewById<MapContainer>(R.id.asdMapContainer).setScrollView(act.findViewById<ScrollView>(R.id.asdScroll))
        // Placeholder zone bars shown until setHrLine runs. Widths are fractions of 565, which
        // matches the fat-burning bar's 1F.
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setLineColor(Color.parseColor("#23C8B1"))
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setRightWord("3\"10'",  Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setLineHeight(18)
        act.findViewById<RoundedRectView>(R.id.asdWarmUpHrLine).setLineWidthPercent(190 / 565f)


        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setLineColor(Color.parseColor("#20C589"))
        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setRightWord("9\"25'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setLineHeight(18)
        act.findViewById<RoundedRectView>(R.id.asdFatBurningLine).setLineWidthPercent(1F)


        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setLineColor(Color.parseColor("#EDBE00"))
        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setRightWord("2\"47'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setLineHeight(18)
        act.findViewById<RoundedRectView>(R.id.asdAerobicEnduranceLine).setLineWidthPercent(167 / 565f)


        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setLineColor(Color.parseColor("#FF6600"))
        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setRightWord("1\"06'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setLineHeight(18)
        act.findViewById<RoundedRectView>(R.id.asdAnaerobicEnduranceLine).setLineWidthPercent(66 / 565f)



        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setLineColor(Color.parseColor("#FF2500"))
        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setRightWord("0\"47'", Color.parseColor("#999999"))
        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setLineHeight(18)
        act.findViewById<RoundedRectView>(R.id.asdLimitHrLine).setLineWidthPercent(47 / 565f)




        // Toggles the map height between 500 dp and 300 dp and swaps the icon. expandFlag starts
        // false, so the first tap enlarges the map to 500 dp.
        act.findViewById<ImageView>(R.id.asdExpandIv).setOnClickListener {
            val params =act.findViewById<MapContainer>(R.id.asdMapContainer).layoutParams
            if(expandFlag ){
                act.findViewById<ImageView>(R.id.asdExpandIv).setImageDrawable(getDrawable(R.drawable.expandmap2))
                params.height= dip2px(300f)
                // Observable.timer emits on a background scheduler, so the redraw is posted back
                // with runOnUiThread. It runs 200 ms after the new height is applied at the end of
                // this handler.
                Observable.timer(200, TimeUnit.MILLISECONDS).doOnNext {runOnUiThread { showRecordV2() } }.subscribe()
            }else{
                act.findViewById<ImageView>(R.id.asdExpandIv).setImageDrawable(getDrawable(R.drawable.unexpandedmap2))
                params.height= dip2px(500f)
                Observable.timer(200, TimeUnit.MILLISECONDS).doOnNext {runOnUiThread { showRecordV2() } }.subscribe()
            }
            // Reassigning the layout params makes the container apply the new height.
            act.findViewById<MapContainer>(R.id.asdMapContainer).layoutParams = params
            expandFlag=!expandFlag
        }
        // Redraws the route, which also refits the camera to the whole route.
        act.findViewById<ImageView>(R.id.asdLocIv).setOnClickListener {
            showRecordV2()
        }
    }

    /**
     * Tracks the expand toggle. It is flipped after every tap, and the next tap picks its branch
     * from the current value.
     */
    private var expandFlag = false

    /**
     * Takes a snapshot of the map and loads it into asdMapIv. The Glide listener then calls save,
     * which captures the page including that image and opens the share chooser.
     */
    fun share(activity: Activity) {
        // aMap must already be set by initMap, otherwise the !! throws.
        aMap!!.getMapScreenShot(object : AMap.OnMapScreenShotListener {

            override fun onMapScreenShot(bitmap: Bitmap) {

            }

            // The two-argument callback does the work. The one-argument variant is left empty.
            override fun onMapScreenShot(bitmap: Bitmap, status: Int) {

                try {
                    val buffer = StringBuffer()

                    // ShareRequestListener calls save only once Glide has the image ready, so the
                    // page capture contains the map snapshot.
                    Glide.with(ctx).load(bitmap).apply(RequestOptions()).addListener(ShareRequestListener(this@SportDetailsActivity, activity)).into(act.findViewById<ImageView>(R.id.asdMapIv))

                    buffer.append("截屏成功 ")
                    // status selects the message: non-zero means the map finished rendering and
                    // the capture has no grid.
                    if (status != 0) buffer.append("地图渲染完成，截屏无网格")
                    else buffer.append("地图未渲染完成，截屏有网格")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    logUtil.show("share err:"+e.message)
                }

            }
        })
    }

    // Once the map snapshot is shown, capture the page and share it
    private class ShareRequestListener(private val owner: SportDetailsActivity, private val activity: Activity) : RequestListener<Drawable> {
        /**
         * Returning false lets Glide run its default error handling. save is not called, so
         * nothing is shared.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            return false
        }

        /**
         * save runs once the snapshot is ready. Returning false lets Glide still place the image
         * into asdMapIv.
         */
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            owner.save(activity)
            return false
        }
    }

    /**
     * Shows a wait dialog, renders the whole scroll view into a bitmap, stores it with MediaStore,
     * and starts a share chooser for the stored image's URI.
     */
    fun save(activity: Activity) {
        // The dialog is dismissed after the capture, just before the chooser starts.
        val dialog=Dialogs.showWait(activity, R.layout.dialog_wait2, R.style.WaitStyle)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val cr = activity.contentResolver
        cr.let { con->
            act.findViewById<ScrollView>(R.id.asdScroll).let {scr->
                scr.let { sec->
                    val bmp=captureScrollView(sec)
                    // insertImage returns the new image's URI as a string, and that string is used
                    // as the share stream.
                    MediaStore.Images.Media.insertImage(con, bmp, null, null).let {str->
                        val sharePictureIntent =  Intent(Intent.ACTION_SEND)
                        sharePictureIntent.type = "image/*"
                        sharePictureIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(str))
                        // The QR card and the map image are set to GONE after the capture, so the
                        // on-screen page no longer shows them.
                        act.findViewById<CardView>(R.id.asdQrCard).visibility=View.GONE
                        act.findViewById<ImageView>(R.id.asdMapIv).visibility=View.GONE
                        dialog.dismiss()
                        // The chooser lets the user pick the app that receives the image.
                        startActivity(Intent.createChooser(sharePictureIntent, "分享到"))
                    }
                }
            }
        }

    }

    /**
     * Renders the scroll view's full content, not just the visible part, into one bitmap. Its
     * height is the sum of the children's heights.
     */
    private fun captureScrollView(scrollView: ScrollView): Bitmap {
        var i: Int
        val bitmap: Bitmap
        var h = 0
        i = 0
        val childCount = scrollView.childCount
        // With no children, h stays 0, and createBitmap throws for a zero height.
        if (childCount > 0) {
            do {
                val nextIndex = i + 1
                val child = scrollView.getChildAt(i)
                h += child.height
                // Each child's background is set to #E9ECF3 on screen as well, and the colour
                // stays after the capture.
                child.setBackgroundColor(Color.parseColor("#E9ECF3"))
                i = nextIndex

            } while (nextIndex < childCount)
        }
        // At ARGB_8888 this takes 4 bytes per pixel: a 1080 × 4000 page needs 1080 × 4000 × 4 =
        // 17,280,000 bytes.
        bitmap = Bitmap.createBitmap(scrollView.width, h, Bitmap.Config.ARGB_8888)
        // Drawing the scroll view itself draws all children at full height into the canvas.
        scrollView.draw(Canvas(bitmap))
        return bitmap

    }

    /**
     * Reads the drawing cache of the view with id asdLinear. The pActivity parameter is not read.
     */
    private fun takeScreenShot(pActivity: View): Bitmap? {
        var view: PercentLinearLayout
        var bitmap: Bitmap? = null
        // The view is looked up by id and cast to PercentLinearLayout.
        view = act.findViewById(R.id.asdLinear)
        view.setDrawingCacheEnabled(true)
        view.buildDrawingCache()
        // The cache bitmap is taken before the cache is disabled, and this reference is what is
        // returned.
        bitmap = view.getDrawingCache()
        view.setDrawingCacheEnabled(false)
        if (bitmap != null) Bitmap.createBitmap(bitmap)
        return bitmap
    }

    /**
     * The AMap MapView needs the host to forward each lifecycle event. Destroy, resume, pause and
     * save-state are passed on here.
     */
    override fun onDestroy() {
        super.onDestroy()
        act.findViewById<MapView>(R.id.sportDetailsMap).onDestroy()
    }

    /**
     * Resumes map rendering along with the activity.
     */
    override fun onResume() {
        super.onResume()
        act.findViewById<MapView>(R.id.sportDetailsMap).onResume()
    }

    /**
     * Pauses map rendering along with the activity.
     */
    override fun onPause() {
        super.onPause()
        act.findViewById<MapView>(R.id.sportDetailsMap).onPause()

    }

    /**
     * Stores the map's state in the same bundle that onCreate later hands to MapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        act.findViewById<MapView>(R.id.sportDetailsMap).onSaveInstanceState(outState)
    }

    private fun inputData() {


    }
    private data class HealthDataItem(val index: Long,val date: Long,val yValueHr: Int,  val yValueStep: Int,  val yValueDistance: Int)
    /**
     * Maps an x index to the HH:mm label built in setHealthChart. Negative or out-of-range values
     * return null, so no label is drawn.
     */
    private class HealthTimeFormatter(private val lables:List<String>) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
            return when {
                value < 0 -> null
                value.toInt() >= lables.size -> null
                else -> lables[value.toInt()]
            }
        }
    }
    private class HealthValueFormatter(private val lables:List<String> ) : ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            return "dddd"
        }

    }
}
