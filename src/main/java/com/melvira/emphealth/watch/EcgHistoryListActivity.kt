/*
 * Shows the signed-in user's ECG reports for one calendar day as a paged list that grows as the
 * user pulls to load more. onCreate calls ui(), which builds the adapter and wires the day arrows,
 * the date-picker dialog and the load-more gesture. Every one of these ends in setupSegment, which
 * may reset the day and then posts a JSON page request. The response callback appends rows, works
 * out the page count and updates the views. segmentBegin, pageIndex, pageAll and ecgChartItems are
 * shared between these handlers and the callbacks, and a response is dropped once a different day
 * is shown.
 */
package com.melvira.emphealth.watch

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dylan.common.sketch.Animations
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.model.EcgChartListData
import com.melvira.emphealth.model.EcgChartListResult
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.error
import com.yunsean.dynkotlins.extensions.kdate
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.next
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.setTime
import com.yunsean.dynkotlins.extensions.showBottomDialog
import com.yunsean.dynkotlins.ui.RecyclerAdapter

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.floor

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class EcgHistoryListActivity : BaseActivity() {
    /**
     * Assigned in ui() before the first setupSegment call, which relies on it when clearing the
     * list.
     */
    private lateinit var adapter: RecyclerAdapter<EcgChartItem>
    /**
     * Number of pages for the shown day, taken from its first page. While it is 0, pageIndex <
     * pageAll is false, so load-more never advances.
     */
    private var pageAll:Int=0
    /**
     * The adapter's backing list, changed in place so the adapter sees appended and cleared rows.
     */
    private var ecgChartItems: MutableList<EcgChartItem> = ArrayList()
    /**
     * The shown day. setupSegment sets its time of day to 0:0:0, and its millis then identify
     * which day's responses are current.
     */
    private var segmentBegin: Calendar = Calendar.getInstance()
    /**
     * Page number sent as "current", starting at 1 for each new day.
     */
    internal var pageIndex:Long=1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecg_history_list)
        setTitle("心电报告", true)
        ui()
    }

    /**
     * id is later passed as a string extra, and time holds the already-trimmed test time.
     */
    data class EcgChartItem(val device:String, val hr:Int, val period:Int, val time:String,val id:Int)

    private fun ui() {


        savePref(this,"testehl","8486412513", "DEFAULT")


        adapter = RecyclerAdapter(R.layout.ecg_chart_history_item, this.ecgChartItems) { view, pos, item ->
            view.findViewById<TextView>(R.id.device).text = "测试设备:${item.device}"
            view.findViewById<TextView>(R.id.hr).text = "平均心率:${item.hr}Bpm"
            view.findViewById<TextView>(R.id.period).text = "测试时长:${item.period}S"
            view.findViewById<TextView>(R.id.time).text = "测试时间:" + item.time

            // Tapping a row opens EcgHistoryActivity with the report id as a string under "where".
            view.setOnClickListener {
                val intent = Intent(ctx, EcgHistoryActivity::class.java)

                intent.putExtra("where", item.id.toString())
                startActivity(intent)
            }
        }

        findViewById<RecyclerView>(R.id.achl_recyclerView).adapter = this.adapter
        findViewById<RecyclerView>(R.id.achl_recyclerView).setLayoutManager(LinearLayoutManager(ctx))
        //缺省显示真实日期

        segmentBegin = Calendar.getInstance()
        /**
         * Delta 0 with a reset loads page 1 of the current date.
         */
        setupSegment(0, true)

        /**
         * The arrows move one day back or forward and reload from page 1.
         */
        act.findViewById<ImageView>(R.id.achl_prevSegment).setOnClickListener { setupSegment(-1, true) }
        act.findViewById<ImageView>(R.id.achl_nextSegment).setOnClickListener { setupSegment(1, true) }


        act.findViewById<TextView>(R.id.achl_currentSegment).setOnClickListener {
            showBottomDialog(this, R.layout.dialog_choice_date, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, view: View) {
                    view.findViewById<TextView>(R.id.title).setText("日期选择")
                    // Presets the picker to the shown day's millis.
                    view.findViewById<DateTimePicker>(R.id.picker).setTime(segmentBegin.time.time)
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, view: View, res: View) {
                    if (res.id == R.id.ok) {
                        // Takes the picked date as the new day. Cancel only dismisses the dialog.
                        segmentBegin = view.findViewById<DateTimePicker>(R.id.picker).date
                        setupSegment(0, true)
                    }
                    dialog.dismiss()
                }
            })

        }

        act.findViewById<SwipeToLoadLayout>(R.id.achl_pullable).setOnLoadMoreListener {
            logUtil.show("pageIndex:" + pageIndex + "      pageAll" + ":" + pageAll)
            // pageIndex is raised before the request, so the error handler lowers it again when
            // that page fails.
            if (pageIndex < pageAll){
                pageIndex++
                setupSegment(0, false)
            }
        }

    }


    /**
     * delta is in days. renewFlag true starts the day over from page 1, and false fetches
     * pageIndex for the same day and appends it.
     */
    private fun setupSegment(delta:Int,renewFlag:Boolean) {
        if (renewFlag){
            segmentBegin.add(Calendar.DATE, delta)
            pageIndex=1
            // A fresh day has no pages known until its first page arrives.
            pageAll=0
            // Load-more stays off until the first response sets pageAll.
            act.findViewById<SwipeToLoadLayout>(R.id.achl_pullable).setLoadMoreEnabled(false)
            ecgChartItems.clear()
            adapter.notifyDataSetChanged()
            act.findViewById<FrameLayout>(R.id.achlLoading).visibility = View.VISIBLE
        }

        act.findViewById<TextView>(R.id.achl_currentSegment).setText(kdate(segmentBegin))
        // The clone keeps segmentEnd separate, so the two calls below give a 0:0:0 to 23:59:59
        // range on the same date.
        val segmentEnd: Calendar = segmentBegin.clone() as Calendar
        segmentBegin.setTime(0, 0, 0)
        segmentEnd.setTime(23, 59, 59)
        // A response is used only while its day is still the one shown.
        val day = segmentBegin.timeInMillis


        act.findViewById<TextView>(R.id.achlNoData).visibility = View.GONE
        var request:JSONObject=JSONObject()
        request.put("endTime", segmentEnd.kdateTime().toString())
        request.put("startTime", segmentBegin.kdateTime().toString())
        request.put("type","1")
        // userId falls back to 0 when no id is stored.
        request.put("userId", PreferencesProviderUtils.getLong(applicationContext, "def2", "mUserId", 0))


        var pageRequest:JSONObject=JSONObject()
        pageRequest.put("current",pageIndex)
        pageRequest.put("parameters",request)
        // Asks for 10 records per page, wrapping the filter under "parameters".
        pageRequest.put("size",10L)


        logUtil.show("para:" + request + "       request:" + pageRequest)

        val body = RequestBody.create("application/json".toMediaTypeOrNull(), pageRequest.toString())

        UserApi.api.findEcgCharts(Application.application.userToken, body)
                .next {
                    // A reply for a day the user has already left is ignored.
                    if (day != segmentBegin.timeInMillis) return@next
                    val result: EcgChartListResult = Gsons.gson.fromJson(it.data, EcgChartListResult::class.java)

                    var realsize=result.records?.size()!!
                    logUtil.show("realsize:"+realsize+"      total:"+result.total+"       returnsize"+result.size)

                    // Only the first page sets pageAll. It divides total by that page's record
                    // count and rounds up, so total 23 with 10 records gives 23 % 10 = 3,
                    // floor(2.3) + 1 = 3 pages, and total 20 gives 2.
                    if (renewFlag){
                        if (result.records?.size()!!!=0){
                            if ((result.total%result.records?.size()!!)!=0){
                                pageAll=floor(result.total.toFloat().div(result.records?.size()!!)).toInt()+1
                            }else{
                                pageAll=floor(result.total.toFloat().div(result.records?.size()!!)).toInt()
                            }

                        }
                    }

                    if (result.records?.size()!!!=0){
                        var end_num=result.records?.size()!!
                        if (end_num>0) run {
                            var i = 0
                            do {
                                // Each record is parsed again from its own JSON into
                                // EcgChartListData.
                                var ecgChart: EcgChartListData = Gsons.gson.fromJson(result.records?.get(i),EcgChartListData::class.java)
                                // A testTime longer than 21 characters keeps only its first 19.
                                // For example, a 22-character value is cut to 19, and a
                                // 21-character one stays as it is.
                                if((ecgChart.testTime.length)>21){
                                    ecgChartItems.add(EcgChartItem(ecgChart.equName, ecgChart.aveHeart,ecgChart.duration,ecgChart.testTime.substring(0,19),ecgChart.v3EcgChartId))

                                }else{
                                    ecgChartItems.add(EcgChartItem(ecgChart.equName, ecgChart.aveHeart,ecgChart.duration,ecgChart.testTime,ecgChart.v3EcgChartId))
                                }

                                i++
                            } while (i < end_num)
                        }

                        // List and swipe views change on the UI thread. Load-more stays on only
                        // while pages remain, so page 3 of 3 turns it off.
                        runOnUiThread {
                            adapter.notifyDataSetChanged()
                            act.findViewById<SwipeToLoadLayout>(R.id.achl_pullable).setLoadingMore(false)
                            act.findViewById<SwipeToLoadLayout>(R.id.achl_pullable).setLoadMoreEnabled(pageIndex < pageAll)
                        }
                    }else{
                        // An empty page shows the no-data view, whether it was a fresh day or a
                        // later page.
                        runOnUiThread {
                            act.findViewById<TextView>(R.id.achlNoData).visibility = View.VISIBLE
                        }
                    }
                    runOnUiThread{
                        // Only fresh-day loads showed the overlay, so only they fade it out over
                        // 500 ms and then hide it.
                        if (renewFlag){
                            Animations.AlphaAnimation(act.findViewById<FrameLayout>(R.id.achlLoading), 0f)
                                    .duration(500)
                                    .animationListener {
                                        act.findViewById<FrameLayout>(R.id.achlLoading).visibility = View.GONE
                                    }
                                    .start()
                        }
                    }
                }
                .error {
                    // Failures are logged; the list keeps its current contents, the loading views
                    // close and a failed page can be asked for again.
                    it.printStackTrace()
                    logUtil.show("get err: " + it.message)
                    if (day != segmentBegin.timeInMillis) return@error
                    // A failed later page puts pageIndex back so the next pull asks for the same
                    // page. A failed fresh day is still page 1.
                    if (!renewFlag) pageIndex--
                    act.findViewById<SwipeToLoadLayout>(R.id.achl_pullable).setLoadingMore(false)
                    act.findViewById<FrameLayout>(R.id.achlLoading).visibility = View.GONE
                }





    }
}
