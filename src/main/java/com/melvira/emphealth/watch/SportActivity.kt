/*
 * Runs a workout screen on a map and a paged list of past workouts. When the user starts a
 * workout, a three-second countdown runs. The activity then starts a background location service
 * and registers one receiver that updates distance, pace, time, heart rate, steps and calories,
 * and redraws the track from stored GPS rows. When that service broadcasts the state "stop", every
 * row in the LitePal workout tables is packed into one JSON body and uploaded. A saved
 * "exerciseFlag" preference lets a recreated activity re-register the receiver mid-workout. The
 * history tab pages records into a tree view, and the adapter reports delete requests back through
 * two handlers.
 */
package com.melvira.emphealth.watch

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.UiSettings
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.dylan.common.sketch.Animations
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Sketch
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.textview.SmartTextView
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.bean.baseInfo
import com.melvira.emphealth.bean.gpsInfo
import com.melvira.emphealth.bean.hrInfo
import com.melvira.emphealth.bean.paceInfo
import com.melvira.emphealth.bean.stepCalorieInfo
import com.melvira.emphealth.datas.sportListData3
import com.melvira.emphealth.location.LocationService
import com.melvira.emphealth.location.Utils
import com.melvira.emphealth.model.sportListResult
import com.melvira.emphealth.toastex2
import com.melvira.emphealth.toastex3
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.treeView.TreeView
import com.melvira.emphealth.views.treeView.TreeViewAdapter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.scwang.smart.refresh.footer.BallPulseFooter
import com.scwang.smart.refresh.header.BezierRadarHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.dip2px
import com.yunsean.dynkotlins.extensions.next
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.showDialog
import com.yunsean.dynkotlins.extensions.toastex
import com.yunsean.dynkotlins.extensions.withNext
import com.zhy.android.percent.support.PercentLinearLayout
import com.zhy.android.percent.support.PercentRelativeLayout

import io.reactivex.Observable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.ceil

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Hosts both tabs, the map, the history tree and the exercise receiver, all in one activity. Most
 * views are looked up with findViewById at each use rather than cached.
 */
class SportActivity : BaseActivity() {
    /**
     * Stays null until initMap reads it from the MapView. initLocation and showRecord dereference
     * it with !!, so initMap must run before either of them.
     */
    private var aMap: AMap? = null
    private var mCameraUpdate: CameraUpdate? = null
    private var mUiSettings: UiSettings? = null
    private val myLocationStyle = MyLocationStyle()
    private var polyline: Polyline? = null
    /**
     * Holds the milliseconds elapsed since startTime, as computed by countRunnable. stopExercise
     * resets it to 0.
     */
    private var secondsRecord: Long = 0 // 记时用的毫秒数
    /**
     * Holds the seconds-within-minute value from the previous tick. The track is redrawn only when
     * the current value differs from this one.
     */
    private var old_sec: Long = 0 // 记录计时的秒数

    /**
     * All the animations are built when the object is constructed, using the application context,
     * so they already exist before onCreate runs.
     */
    private val mShowAction = AnimationUtils.loadAnimation(
        Application.application, R.anim.appear_anim1
    )
    private val mShowAction2 = AnimationUtils.loadAnimation(
        Application.application, R.anim.appear_anim2
    )
    private val mHideAction = AnimationUtils.loadAnimation(
        Application.application, R.anim.disappear_anim1
    )
    /**
     * Slides the view left by its own width: X goes from 0 to -1 relative to itself, and Y stays
     * at 0. stopExercise sets its duration to 1000 ms.
     */
    private val mHideAction2 = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f
    )

    /**
     * This is a lateinit property, so it must be assigned before countRunnable runs. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var countHandler: Handler

    /**
     * Holds the default permission set. askPermission replaces it with a set that depends on the
     * API level before making the request.
     */
    private var permissions: Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
    )

    /**
     * The order of these calls matters. MapView.onCreate must precede initMap, which reads its
     * map. initMap must precede initLocation, which uses aMap!!. ui() installs the listeners and
     * the adapter before init() may resume a running workout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sport)

        setTitle("运动", true, null, R.drawable.satistics)
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        findViewById<MapView>(R.id.sport_map).onCreate(savedInstanceState)
        askPermission()
        ui()
        init()
        initAnimation()
        initMap()
        initLocation()
    }

    override fun doRight() {
        startActivity(Intent(this, SportWeekActivity::class.java))
    }

    /**
     * On API levels above P, background location is added to the request. Older levels ask only
     * for the foreground permissions.
     */
    private fun askPermission() {
        permissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
            )
        }
        // The dispatcher delivers the result to the method annotated with the same request code,
        // 1001.
        RequestPermissionResultDispatch.requestPermissions(this, 1001, permissions)
    }

    /**
     * A denial only shows a toast. None of the workout code checks this result before it starts
     * the service or draws on the map.
     */
    @RequestPermissionResult(requestCode = 1001)
    private fun afterPermission(result: Boolean) {
        if (!result) {
            toastex2("未获取到权限，将无法记录运动轨迹")
        }
    }

    /**
     * The preference is read back as a string. If the stored value is true, the string "true"
     * parses as true and the workout screen is restored. A missing value (null) or any other text
     * leaves the idle screen.
     */
    private fun init() {
        readPref("exerciseFlag", "exerciseState")?.let {
            if (it.toBoolean()) {
                continueExercise()
            }
        }
    }

    /**
     * The panel is hidden only when the hide animation ends. The show paths set it to VISIBLE
     * first and then animate it in.
     */
    private fun initAnimation() {
        mHideAction.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                findViewById<PercentLinearLayout>(R.id.linear1_as).visibility = View.GONE
            }
        })
    }

    private fun initMap() {
        if (aMap == null) {
            aMap = findViewById<MapView>(R.id.sport_map).map
        }
        mUiSettings = aMap?.uiSettings
        mUiSettings?.isZoomControlsEnabled = false
        mUiSettings?.setCompassEnabled(true)
        // Sets a fixed zoom level of 17 before any location is known.
        aMap?.moveCamera(CameraUpdateFactory.zoomTo(17f))
    }

    private fun initLocation() {
        // Location updates are requested every 500 ms.
        myLocationStyle.interval(500)
        myLocationStyle.myLocationType(2)
        // An alpha of 0 makes the stroke and the radius fill fully transparent.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0))
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0))

        aMap!!.setMyLocationStyle(myLocationStyle)
        aMap!!.isMyLocationEnabled = true
    }

    /**
     * Rebuilds the clock text from uptime minus startTime. For example, 125000 ms gives sec = 125
     * % 60 = 5, min = 2 and hour = 0, which shows "00:02:05". Each time sec changes, the track is
     * redrawn from the stored GPS rows.
     */
    private val countRunnable: Runnable = object : Runnable {
        override fun run() {
            secondsRecord = SystemClock.uptimeMillis() - startTime
            // 从base到当前系统时钟,已经经过的毫秒数
            val sec = secondsRecord / 1000 % 60 // 秒
            if (sec != old_sec) { //每秒刷新地图
                logUtil.show("画线")
                showRecord()
            }
            old_sec = sec
            val min = secondsRecord / 1000 / 60 // 分
            val hour = secondsRecord / 1000 / 60 / 60 // 时
            val show = String.format("%02d:%02d:%02d", hour, min, sec)
            findViewById<TextView>(R.id.as_time_tv).text = show
            // The runnable reposts itself with no delay, so it runs again each time the looper
            // reaches it, not once per second.
            countHandler.postDelayed(this, 0)
        }
    }

    private fun ui() {

        // The battery-optimisation tip appears on each visit until the user taps OK. Tapping OK
        // stores the flag that suppresses the tip from then on.
        if (!PreferencesProviderUtils.getBoolean(applicationContext, "def2", "sportTipFlag", false)) {
            showDialog(R.layout.dialog_message, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    Sketch.set_tv(contentView, R.id.title, "提示")
                    Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "为保证在手机息屏或后台状态下也能正常使用运动功能，"
                            + "且由于各大厂商电量设置入口不同，请用户前往系统设置->电池设置->应用电量优化->恩普生健康中，将恩普生健康APP的电量使用设为无限制！")
                    Sketch.set_tv(contentView, R.id.ok, "确定")
                }
            }, intArrayOf(R.id.ok), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    PreferencesProviderUtils.putBoolean(applicationContext, "def2", "sportTipFlag", true)
                }
            })
        }
        // setCompoundDrawables draws nothing without bounds, so the icon is given a 25 dp square
        // first.
        val drawable = resources.getDrawable(R.drawable.satistics)
        drawable.setBounds(0, 0, dip2px(25f), dip2px(25f))
        findViewById<SmartTextView>(R.id.titlebar_right).setCompoundDrawables(null, null, drawable, null)

        // The two tab buttons act as a toggle. The active tab's button is disabled and the other
        // one is re-enabled.
        findViewById<Button>(R.id.asSportBtn).setOnClickListener {
            findViewById<Button>(R.id.history_btn_as).isEnabled = true
            findViewById<Button>(R.id.asSportBtn).isEnabled = false

            showExercise()
        }

        findViewById<Button>(R.id.history_btn_as).setOnClickListener {
            findViewById<Button>(R.id.asSportBtn).isEnabled = true
            findViewById<Button>(R.id.history_btn_as).isEnabled = false

            showHistory()
        }

        // Tapping the handle toggles the detail panel. Hiding goes through mHideAction, whose end
        // listener sets GONE.
        findViewById<PercentLinearLayout>(R.id.linear_scroll_as).setOnClickListener {
            logUtil.show("click")
            if (findViewById<PercentLinearLayout>(R.id.linear1_as).visibility == View.VISIBLE) {
                findViewById<PercentLinearLayout>(R.id.linear1_as).startAnimation(mHideAction)
            } else {
                findViewById<PercentLinearLayout>(R.id.linear1_as).visibility = View.VISIBLE
                findViewById<PercentLinearLayout>(R.id.linear1_as).startAnimation(mShowAction)
            }
        }

        findViewById<PercentLinearLayout>(R.id.exercise_info).requestFocus()
        // y1 and y2 are captured by the touch lambda, so the DOWN position is still available when
        // the matching UP arrives.
        var y1 = 0f
        var y2 = 0f
        findViewById<PercentLinearLayout>(R.id.exercise_info).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                y1 = event.y
                logUtil.show("y1:$y1")
            }
            if (event.action == MotionEvent.ACTION_UP) {
                y2 = event.y
                logUtil.show("y2:$y2")

                // A downward drag of more than 20 dp hides the panel, and an upward drag of more
                // than 20 dp shows it. For example, if 20 dp is 60 px, DOWN at 100 and UP at 180
                // gives 80 > 60, which hides a visible panel.
                if (y2-y1 > dip2px(20f) && findViewById<PercentLinearLayout>(R.id.linear1_as).visibility == View.VISIBLE) {
                    findViewById<PercentLinearLayout>(R.id.linear1_as).startAnimation(mHideAction)
                }
                if (y1 - y2 > dip2px(20f) && findViewById<PercentLinearLayout>(R.id.linear1_as).visibility == View.GONE) {
                    findViewById<PercentLinearLayout>(R.id.linear1_as).visibility = View.VISIBLE
                    findViewById<PercentLinearLayout>(R.id.linear1_as).startAnimation(mShowAction)
                }
            }
            // Returning true consumes the DOWN event. Without that, the view would not receive the
            // later UP event that decides the swipe.
            true
        }
        // intervalRange(0, 4, 0, 1 s) emits 0, 1, 2 and 3, starting at once and then one per
        // second. Values 0 to 2 show 3, 2 and 1, and value 3 shows the start text. Completion
        // follows the last value and calls startExercise.
        findViewById<PercentRelativeLayout>(R.id.asStartExercise).setOnClickListener {
            Observable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS).withNext {
                findViewById<PercentRelativeLayout>(R.id.asStartExercise).visibility = View.GONE
                findViewById<TextView>(R.id.asCountdown).visibility = View.VISIBLE
                if (it < 3) {
                    findViewById<TextView>(R.id.asCountdown).text = (3 - it).toString()
                } else {
                    findViewById<TextView>(R.id.asCountdown).text = "开始运动"
                }
                findViewById<TextView>(R.id.asCountdown).clearAnimation()
                Animations.ScaleAnimation(findViewById<TextView>(R.id.asCountdown), 1f, 0f, 1f, 0f, 0.5f, 1f)
                    .duration(800).fillAfter(true).animationListener {
                        findViewById<TextView>(R.id.asCountdown).visibility = View.GONE
                    }.start()
            }.complete {
                startExercise()
            }.subscribeOnMain {
                addDisposable(it)
            }
        }

        findViewById<Button>(R.id.asStopExerciseBtn).setOnClickListener {
            stopExercise()
        }

        // Seeds the tree with one placeholder group showing "load..." and zeroed values, so the
        // adapter has data before the first page arrives.
        val datas: MutableList<sportListData3> = ArrayList()
        val placeholder = sportListData3()
        val jsonArr = JsonArray()
        val jsonObj = JSONObject()
        jsonObj.put("startTime", "load...")
        jsonObj.put("distance", 0)
        jsonObj.put("steps", 0)
        jsonObj.put("avgHeart", 0)
        jsonObj.put("motionDuration", 0)

        val o = Gson().fromJson(jsonObj.toString(), JsonElement::class.java)
        jsonArr.add(o)
        placeholder.startDate = "load..."
        placeholder.motionInfos = jsonArr
        datas.add(placeholder)

        // Only records the group index from msg.what. The delete request itself is started in
        // childIndexHandler.
        groupIndexHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                groupIndex = msg.what
            }
        }

        childIndexHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                childIndex = msg.what
                // The adapter sends the group index through groupIndexHandler and the child index
                // through childIndexHandler. Deletion starts only once both hold an index.
                if (groupIndex != -1 && childIndex != -1) {
                    val dialog = Dialogs.showWait(ctx, R.layout.dialog_wait4, R.style.WaitStyle)
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    // The id comes from the chosen child's "v6MotionId". toString on a JSON string
                    // primitive keeps the surrounding quotes, so they are stripped before toInt. A
                    // non-numeric id throws NumberFormatException there.
                    val s = (sportListData3List[groupIndex].motionInfos!![childIndex] as JsonObject).get("v6MotionId").toString()
                    val s2 = s.replace("\"", "")
                    logUtil.show("del id:$s2")

                    // The request is issued after a 50 ms timer, from the UI thread. The wait
                    // dialog is dismissed only in the success branch.
                    Observable.timer(50, TimeUnit.MILLISECONDS).doOnNext {
                        runOnUiThread {
                            UserApi.api.delMotionById(Application.application.userToken, s2.toInt()).next { t ->
                                logUtil.show("del result:$t")

                                // Removes the child by position from the stored JsonArray, then
                                // collapses the tree and reloads the whole list. Neither index is
                                // reset afterwards, so any later message on either handler, with
                                // the other index still set, starts another deletion.
                                sportListData3List[groupIndex].motionInfos?.remove(childIndex)
                                runOnUiThread {
                                    findViewById<TreeView>(R.id.asTreeView).collapseAll()
                                    adapter?.setData(sportListData3List)
                                    adapter?.notifyDataSetChanged()
                                    dialog.dismiss()
                                }
                            }.error {
                                it.printStackTrace()
                                logUtil.show("del result err:" + it.message)
                            }
                        }
                    }.subscribe()
                }
            }
        }

        // The adapter receives the placeholder list and both handlers. It is later refilled from
        // sportListData3List through setData.
        adapter = TreeViewAdapter(
            this, findViewById(R.id.asTreeView), datas as MutableList<sportListData3?>,
            groupIndexHandler, childIndexHandler
        )
        findViewById<TreeView>(R.id.asTreeView).setAdapter(adapter)

        // Opens the details screen with the id that the adapter returns for the tapped child,
        // passed as a string extra.
        findViewById<TreeView>(R.id.asTreeView).setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            logUtil.show("expand点击 $groupPosition   $childPosition")
            val intent = Intent(ctx, SportDetailsActivity::class.java)
            adapter!!.getId(groupPosition, childPosition).let {
                intent.putExtra("id", it.toString())
                startActivity(intent)
            }
            true
        }
        findViewById<TreeView>(R.id.asTreeView).setOnFocusChangeListener { _, hasFocus ->
            logUtil.show("asTreeView focus: $hasFocus")
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnFocusChangeListener { _, hasFocus ->
            logUtil.show("refreshLayout focus: $hasFocus")
        }
        findViewById<RelativeLayout>(R.id.asTreeViewLinear).setOnFocusChangeListener { _, hasFocus ->
            logUtil.show("asTreeViewLinear focus: $hasFocus")
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRefreshHeader(
            BezierRadarHeader(this).setEnableHorizontalDrag(
                true
            ).setPrimaryColor(-0x90b0b).setAccentColor(-0x660001)
        )
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRefreshFooter(
            BallPulseFooter(this).setSpinnerStyle(SpinnerStyle.Scale).setNormalColor(-0x1)
                .setAnimatingColor(-0xbb00)
        )
        // Pull-to-refresh goes back to page 1. On page 1, requestHistoryData clears the list
        // before appending.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshlayout ->
            logUtil.show("xiala load more")
            pageIndex = 1
            requestHistoryData()
        }
        // Load-more advances only while pageIndex < pageAll. pageAll is 0 until a response
        // arrives, so loading more before then reports no more data and disables further load-more
        // events.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { refreshlayout ->
            if (pageIndex < pageAll) {
                ++pageIndex
                requestHistoryData()
            } else {
                refreshlayout.finishLoadMoreWithNoMoreData() //设置之后，将不会再触发加载事件
            }
        }
    }

    /**
     * Hides the exercise panels and the start button, then loads the first page.
     */
    private fun showHistory() {
        findViewById<RelativeLayout>(R.id.asTreeViewLinear).visibility = View.VISIBLE
        findViewById<PercentLinearLayout>(R.id.exercise_info).visibility = View.GONE
        findViewById<PercentRelativeLayout>(R.id.asHrLayout).visibility = View.GONE
        findViewById<PercentRelativeLayout>(R.id.asStartExercise).visibility = View.GONE
        pageIndex = 1
        requestHistoryData()
    }

    private fun showExercise() {
        findViewById<RelativeLayout>(R.id.asTreeViewLinear).visibility = View.GONE
        findViewById<PercentRelativeLayout>(R.id.asStartExercise).visibility = View.VISIBLE
    }

    /**
     * Sends {"current": pageIndex} as the body. With records, page 1 replaces the list and later
     * pages append to it. An empty page leaves the list as it is, hides the tree and shows a
     * toast. The error branch only logs, so dismissing the wait dialog then relies on it being
     * cancelable.
     */
    private fun requestHistoryData() {
        findViewById<TreeView>(R.id.asTreeView).visibility = View.VISIBLE
        val dialog = Dialogs.showWait(this, R.layout.dialog_wait2, R.style.WaitStyle)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val jsonObject = JSONObject()
        jsonObject.put("current", pageIndex)

        val mediaType = "application/json".toMediaTypeOrNull()
        val para = RequestBody.create(mediaType, jsonObject.toString())
        logUtil.show("requestHistoryDataPara:$para")

        UserApi.api.findMotionByPager(Application.application.userToken, para).next {
            logUtil.show("findMotion return:$it")
            val l = Gsons.gson.fromJson(it.data, sportListResult::class.java)
            // records is force-unwrapped here and below. A response without records throws at this
            // point.
            logUtil.show("realsize:" + l.records?.size()!! + "      total:" + l.total + "       returnsize" + l.size)
            // Page count is total over page size, rounded up: 25 records at 10 per page give 3,
            // 20 give 2.
            pageAll = ceil(l.total.toFloat() / l.size).toInt()
            if (l.records?.size()!! > 0) {
                if (pageIndex == 1) {
                    sportListData3List.clear()
                }
                // Each record is parsed into one group holding its own motionInfos array.
                for (i in 0 until l.records?.size()!!) {
                    val item: sportListData3 =
                        Gsons.gson.fromJson(l.records?.get(i), sportListData3::class.java)
                    logUtil.show("item1 date:" + item.startDate + "     item1 infos:" + item.motionInfos)
                    sportListData3List.add(item)
                }

                runOnUiThread {
                    logUtil.show("setData")
                    findViewById<TreeView>(R.id.asTreeView).visibility = View.VISIBLE
                    if (findViewById<SmartRefreshLayout>(R.id.refreshLayout).isRefreshing) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    }
                    if (findViewById<SmartRefreshLayout>(R.id.refreshLayout).isLoading) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                    }
                    adapter?.setData(sportListData3List)
                    adapter?.notifyDataSetChanged()
                    dialog.dismiss()
                }
            } else {
                runOnUiThread {
                    logUtil.show("setData")
                    if (findViewById<SmartRefreshLayout>(R.id.refreshLayout).isRefreshing) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    }
                    if (findViewById<SmartRefreshLayout>(R.id.refreshLayout).isLoading) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                    }
                    findViewById<TreeView>(R.id.asTreeView).visibility = View.GONE
                    toastex("运动数据为空！")
                    dialog.dismiss()
                }
            }
        }.error {
            it.printStackTrace()
            logUtil.show("findMotion err:" + it.message)
        }

    }

    /**
     * The receiver is unregistered first, so no further broadcasts arrive during or after the
     * upload. The session summary comes from the last baseInfo row, which must have both a start
     * time and an end time.
     */
    private fun sendToServer() {
        val dialog = Dialogs.showWait(this, R.layout.dialog_wait4, R.style.WaitStyle)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        unregisterReceiver(locationChangeBroadcastReceiver)

        val info0 = LitePal.findAll(baseInfo::class.java)
        if (info0[info0.size - 1] == null || info0[info0.size - 1].getstartTime() == null || info0[info0.size - 1].getendTime() == null) {
            toastex3("保存失败")
            return
        }

        val jsonObjectDetail = JSONObject()

        val hrInfos = LitePal.findAll(hrInfo::class.java)
        // Reads the zone thresholds, with defaults of 100, 120, 140, 160 and 180. Binning starts
        // at dw2: values below dw2 fall in zone 1. For example, with the defaults, 130 is not
        // below 120 but is below 140, so it counts in heart2.
        val dw1 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level1", 100)
        val dw2 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level2", 120)
        val dw3 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level3", 140)
        val dw4 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level4", 160)
        val dw5 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level5", 180)
        val hrArray = JSONArray()
        var heart1 = 0
        var heart2 = 0
        var heart3 = 0
        var heart4 = 0
        var heart5 = 0
        val hrTotal = hrInfos.size
        val hrArr = ArrayList<Int>()
        for (hr in hrInfos) {
            val jsonObjectHeart = JSONObject()
            jsonObjectHeart.put("dataTime", hr.gettime())
            jsonObjectHeart.put("heart", hr.gethr())
            hrArr.add(hr.gethr())

            if (hr.gethr() < dw2) {
                heart1++
            } else if (hr.gethr() < dw3) {
                heart2++
            } else if (hr.gethr() < dw4) {
                heart3++
            } else if (hr.gethr() < dw5) {
                heart4++
            } else if (hr.gethr() >= dw5) {
                heart5++
            }
            hrArray.put(jsonObjectHeart)
        }
        // Gives the session length in whole seconds. Each zone time is that zone's share of
        // readings multiplied by this length. For example, 15 of 60 readings in heart2 over 1200 s
        // gives rzTimr = 300.
        val time = ((info0[info0.size - 1].getendTime().toLong() - info0[info0.size - 1].getstartTime().toLong()) / 1000)
        jsonObjectDetail.put("calorie", info0[info0.size - 1].getfinallyCalorie())
        jsonObjectDetail.put("distance", info0[info0.size - 1].getdistance())
        jsonObjectDetail.put("endTime", info0[info0.size - 1].getendTime())
        jsonObjectDetail.put("jxTime", (heart5 / hrTotal.toFloat() * time).toInt())
        jsonObjectDetail.put("nlTimeN", (heart4 / hrTotal.toFloat() * time).toInt())
        jsonObjectDetail.put("nlTimeY", (heart3 / hrTotal.toFloat() * time).toInt())
        jsonObjectDetail.put("rsTime", (heart1 / hrTotal.toFloat() * time).toInt())
        jsonObjectDetail.put("rzTimr", (heart2 / hrTotal.toFloat() * time).toInt())

        // With no heart rows, average() and the zone shares are NaN, and NaN.toInt() gives 0, so
        // all those fields become 0.
        jsonObjectDetail.put("avgHeart", hrArr.average().toInt())
        jsonObjectDetail.put("startTime", info0[info0.size - 1].getstartTime())
        jsonObjectDetail.put("steps", info0[info0.size - 1].getfinallyStep())
        // A missing user id is sent as 0.
        jsonObjectDetail.put("userId", PreferencesProviderUtils.getLong(applicationContext, "def2", "mUserId", 0))

        // Every row in the GPS, pace and step tables is sent. The payload covers whatever those
        // tables hold at this moment.
        val gps = LitePal.findAll(gpsInfo::class.java)
        val gpsArr = JSONArray()

        for (g in gps) {
            val jsg = JSONObject()
            jsg.put("altitude", g.getaltitude())
            jsg.put("dataTime", g.gettime())
            jsg.put("latitude", g.getlat())
            jsg.put("longitude", g.getlng())
            jsg.put("distance", g.getdistance())
            jsg.put("speed", g.getspeed())
            gpsArr.put(jsg)
        }

        val p = LitePal.findAll(paceInfo::class.java)
        val pArr = JSONArray()
        for (p0 in p) {
            val jsp = JSONObject()
            jsp.put("dataTime", p0.gettime())
            jsp.put("pace", p0.getpace())
            pArr.put(jsp)
        }

        val s = LitePal.findAll(stepCalorieInfo::class.java)
        val sArr = JSONArray()
        for (s0 in s) {
            val jss = JSONObject()
            jss.put("dataTime", s0.gettime())
            jss.put("step", s0.getstep())
            sArr.put(jss)
        }

        val final = JSONObject()
        final.put("v6Motion", jsonObjectDetail)
        final.put("v6MotionGps", gpsArr)
        final.put("v6MotionHeart", hrArray)
        final.put("v6MotionPace", pArr)
        final.put("v6MotionStep", sArr)

        val mediaType = "application/json".toMediaTypeOrNull()
        val para = RequestBody.create(mediaType, final.toString())
        logUtil.showLongLog("motion to server:$final    length:${final.toString().length}     length2:${final.toString().length/1024.0}")
        logUtil.show(" length:${final.toString().length}     length2:${final.toString().length/1024.0}")

        // Uploads only when steps are non-zero, there are at least 10 GPS points, the session
        // lasts at least 60 s and there are at least 5 heart readings. Otherwise it shows the
        // invalid-data toast. The step count is parsed from the on-screen text.
        val steps = findViewById<TextView>(R.id.as_steps_tv).text.toString().toInt()
        if (steps != 0 && gpsArr.length() >= 10 && time >= 60 && hrArray.length() >= 5) {
            // On success, the returned data is used as the id of the new record, which opens in
            // the details screen.
            UserApi.api.addMotion(Application.application.userToken, para).next {
                logUtil.show("addMotion return:$it")
                val intent = Intent(this, SportDetailsActivity::class.java)
                runOnUiThread {
                    dialog.dismiss()
                }
                intent.putExtra("id", it.data)
                startActivity(intent)
            }.error {
                it.printStackTrace()
                runOnUiThread {
                    dialog.dismiss()
                    toastex3("上传运动数据失败")
                }
                logUtil.show("addMotion err:" + it.message)
            }
        } else {
            dialog.dismiss()
            toastex3("运动数据无效")
        }
    }

    /**
     * Builds a payload from fixed sample values. Each do-while increments before it tests c <= 2,
     * so it runs for c = 1, 2 and 3, giving three entries per array.
     */
    @Throws(JSONException::class)
    private fun sendToServer2() {
        val jsonObjectDetail = JSONObject()
        jsonObjectDetail.put("calorie", 3000)
        jsonObjectDetail.put("distance", 2000)
        jsonObjectDetail.put("endTime", System.currentTimeMillis().toString())
        jsonObjectDetail.put("jxTime", 200)
        jsonObjectDetail.put("nlTimeN", 300)
        jsonObjectDetail.put("nlTimeY", 200)
        jsonObjectDetail.put("rsTime", 300)
        jsonObjectDetail.put("rzTimr", 200)
        jsonObjectDetail.put("startTime", System.currentTimeMillis().toString())
        jsonObjectDetail.put("steps", 4000)
        jsonObjectDetail.put("userId", PreferencesProviderUtils.getLong(applicationContext, "def2", "mUserId", 0))
        val jsArr = JSONArray()
        var c = 0
        do {
            c++
            val jsonObjectGps = JSONObject()
            jsonObjectGps.put("altitude", 566)
            jsonObjectGps.put("dataTime", System.currentTimeMillis().toString())
            jsonObjectGps.put("latitude", 36.231421)
            jsonObjectGps.put("longitude", 123.235523)
            jsonObjectGps.put("distance", 21)
            jsArr.put(jsonObjectGps)
        } while (c <= 2)

        val jsArr2 = JSONArray()
        var c2 = 0
        do {
            c2++
            val jsonObjectGps = JSONObject()
            jsonObjectGps.put("dataTime", System.currentTimeMillis().toString())
            jsonObjectGps.put("heart", 62)
            jsArr2.put(jsonObjectGps)
        } while (c2 <= 2)

        val jsArr3 = JSONArray()
        var c3 = 0
        do {
            c3++
            val jsonObjectGps = JSONObject()
            jsonObjectGps.put("dataTime", System.currentTimeMillis().toString())
            jsonObjectGps.put("pace", 200)
            jsArr3.put(jsonObjectGps)
        } while (c3 <= 2)

        val jsArr4 = JSONArray()
        var c4 = 0
        do {
            c4++
            val jsonObjectGps = JSONObject()
            jsonObjectGps.put("dataTime", System.currentTimeMillis().toString())
            jsonObjectGps.put("step", 235)
            jsArr4.put(jsonObjectGps)
        } while (c4 <= 2)

        val final = JSONObject()
        final.put("v6Motion", jsonObjectDetail)
        final.put("v6MotionGps", jsArr)
        final.put("v6MotionHeart", jsArr2)
        final.put("v6MotionPace", jsArr3)
        final.put("v6MotionStep", jsArr4)

        val mediaType = "application/json".toMediaTypeOrNull()
        val para = RequestBody.create(mediaType, final.toString())
        UserApi.api.addMotion(Application.application.userToken, para)
                .next {
                    logUtil.show("addMotion return:$it")
                }.error {
                    it.printStackTrace()
                    logUtil.show("addMotion err:" + it.message)
                }

    }

    /**
     * Resets the counters on screen, sets startTime, adds all six actions to the shared filter and
     * registers the receiver. It then clears the map and the old polyline, starts the service and
     * saves the flag that init() reads after recreation. The receiver is registered before the
     * service is started.
     */
    fun startExercise() {
        findViewById<Button>(R.id.asStopExerciseBtn).isEnabled = true
        findViewById<PercentLinearLayout>(R.id.exercise_info).visibility = View.VISIBLE
        findViewById<PercentRelativeLayout>(R.id.asHrLayout).visibility = View.VISIBLE
        findViewById<PercentLinearLayout>(R.id.exercise_info).startAnimation(mShowAction2)
        findViewById<LinearLayout>(R.id.asTitle).visibility = View.GONE
        startTime = SystemClock.uptimeMillis()
        findViewById<TextView>(R.id.asTestTv).text = "公里"
        findViewById<TextView>(R.id.asDistanceTv).text = "0.0"
        findViewById<TextView>(R.id.as_steps_tv).text = "0"
        findViewById<TextView>(R.id.as_calorie_tv).text = "0"
        findViewById<TextView>(R.id.as_time_tv).text = "00:00:00"
        findViewById<TextView>(R.id.as_speed_tv).text = "--"
        intentFilter.addAction(RECEIVER_ACTION)
        intentFilter.addAction("ss_exercise_time")
        intentFilter.addAction("ss_exercise_hr")
        intentFilter.addAction("ss_exercise_log")
        intentFilter.addAction("ss_exercise_state")
        intentFilter.addAction("ss_exercise_step_calorie")
        registerExerciseReceiver()
        aMap?.clear()
        polyline?.remove()
        startLocationService()

        savePref("exerciseFlag", true, "exerciseState")
    }

    /**
     * The filter is shared by startExercise and continueExercise. Property initializers run at
     * construction, so it exists before either method is called.
     */
    private val intentFilter = IntentFilter()

    /**
     * API 33 and above require an export flag. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
     * from this app.
     */
    private fun registerExerciseReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(locationChangeBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(locationChangeBroadcastReceiver, intentFilter)
        }
    }

    /**
     * This is the single receiver for every workout broadcast, dispatched by action. It stays
     * registered until sendToServer or onDestroy unregisters it.
     */
    private val locationChangeBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                RECEIVER_ACTION -> {
                    val result = intent.getStringExtra("result")
                    logUtil.show(result)

                    // The result is comma-separated text. A null result becomes ["1"], which has
                    // too few fields and is skipped. The update needs more than 6 fields, and
                    // field 2 must not be "null" or "1".
                    val x = result?.split(",") ?: listOf("1")
                    if (x.size > 6) {
                        if (x[2] != "null" && x[2] != "1") {
                            runOnUiThread {
                                findViewById<TextView>(R.id.asDistanceTv)
                                    .setText((x[6].toInt() / 1000.0).toString())
                                // Pace is 1000 divided by field 4, split into minutes and seconds.
                                // For example, 2.5 gives 400, shown as 6"40'. A value of 0 shows
                                // "--", which avoids dividing by zero.
                                if (x[4].toFloat() != 0f) {
                                    findViewById<TextView>(R.id.as_speed_tv)
                                        .setText(
                                            (Math.floor(1000 / x[4].toFloat() / 60.0).toInt()).toString() + "\"" + (1000 / x[4].toFloat() % 60.0).toInt() + "'"
                                        )
                                } else {
                                    findViewById<TextView>(R.id.as_speed_tv).setText("--")
                                }
                            }
                        }
                    }
                }
                "ss_exercise_time" -> {
                    // Each time broadcast both sets the clock text and redraws the full track from
                    // the stored GPS rows.
                    findViewById<TextView>(R.id.as_time_tv).text = intent.getStringExtra("exerciseTime")
                    showRecord()
                }
                "ss_exercise_hr" -> {
                    findViewById<TextView>(R.id.as_hr_tv).text = intent.getStringExtra("exerciseHr").toString()
                }
                "ss_exercise_log" -> {
                    findViewById<TextView>(R.id.asTestTv).text = "公里 " + intent.getStringExtra("exerciseLog")
                }
                "ss_exercise_state" -> {
                    logUtil.show("State stop1")
                    // Only the value "stop" starts the upload. Any other state is just logged.
                    when (intent.getStringExtra("exerciseState")) {
                        "stop" -> {
                            logUtil.show("State stop")
                            sendToServer()
                        }
                    }
                }
                "ss_exercise_step_calorie" -> {
                    findViewById<TextView>(R.id.as_steps_tv).text = intent.getStringExtra("exerciseSteps")
                    findViewById<TextView>(R.id.as_calorie_tv).text = intent.getStringExtra("exerciseCalorie")

                }
            }
        }
    }

    /**
     * Restores the running-workout screen and re-registers the receiver. It neither restarts the
     * service nor resets startTime or the map.
     */
    private fun continueExercise() {
        findViewById<Button>(R.id.asStopExerciseBtn).isEnabled = true
        findViewById<PercentRelativeLayout>(R.id.asStartExercise).visibility = View.GONE
        findViewById<PercentLinearLayout>(R.id.exercise_info).visibility = View.VISIBLE
        findViewById<PercentRelativeLayout>(R.id.asHrLayout).visibility = View.VISIBLE
        findViewById<PercentLinearLayout>(R.id.exercise_info).startAnimation(mShowAction2)
        findViewById<LinearLayout>(R.id.asTitle).visibility = View.GONE
        intentFilter.addAction("ss_exercise_time")
        intentFilter.addAction(RECEIVER_ACTION)
        intentFilter.addAction("ss_exercise_state")
        intentFilter.addAction("ss_exercise_hr")
        intentFilter.addAction("ss_exercise_log")
        intentFilter.addAction("ss_exercise_step_calorie")
        registerExerciseReceiver()
    }

    /**
     * A value of -1 means the adapter has not yet sent that index.
     */
    var groupIndex: Int = -1
    var childIndex: Int = -1
    private var groupIndexHandler: Handler? = null
    private var childIndexHandler: Handler? = null
    private var startTime: Long = 0
    /**
     * Only asks the service to close, through a broadcast. The upload happens later, when the
     * service's "stop" state broadcast reaches the receiver. Setting GONE right after starting the
     * slide animation removes the panel from view.
     */
    private fun stopExercise() {
        findViewById<Button>(R.id.asStopExerciseBtn).isEnabled = false
        findViewById<PercentRelativeLayout>(R.id.asHrLayout).visibility = View.GONE
        findViewById<PercentRelativeLayout>(R.id.asStartExercise).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.asTitle).visibility = View.VISIBLE
        secondsRecord = 0
        stopLocationService()
        mHideAction2.setDuration(1000)
        findViewById<PercentLinearLayout>(R.id.exercise_info).startAnimation(mHideAction2)


        findViewById<PercentLinearLayout>(R.id.exercise_info).visibility = View.GONE
        old_sec = 0
        savePref("exerciseFlag", false, "exerciseState")

    }

    /**
     * The service is started on the application context rather than the activity.
     */
    private fun startLocationService() {
        val intent = Intent(this, LocationService::class.java)
        applicationContext.startService(intent)
    }

    /**
     * Stopping uses the close intent built by Utils, sent as a broadcast instead of calling
     * stopService.
     */
    private fun stopLocationService() {
        val intent = Utils.getCloseBrodecastIntent()
        sendBroadcast(intent)
    }

    /**
     * Rebuilds the whole line from every stored GPS row on each call. colorValues gets one color
     * per point. All three speed branches add yellow, so the gradient line has a single color.
     */
    private fun showRecord() {
        val gpsList = LitePal.findAll(gpsInfo::class.java)

        val latLngs: MutableList<LatLng> = ArrayList()

        var options = PolylineOptions()
        val colors: MutableList<Int> = ArrayList() //存放颜色的列表

        for (gps in gpsList) {
            latLngs.add(LatLng(gps.getlat(), gps.getlng()))
            options.add(LatLng(gps.getlat(), gps.getlng()))

            if (gps.getspeed() < 1) {
                colors.add(Color.YELLOW)
            } else if (gps.getspeed() < 3) {
                colors.add(Color.YELLOW)
            } else {
                colors.add(Color.YELLOW)
            }
        }
        options.colorValues(colors)
        options.useGradient(true)

        options.width(16f)
        // The previous line is removed before the new one is added, so the map shows at most one
        // track.
        polyline?.remove()

        polyline = aMap!!.addPolyline(options)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.sport_map).onDestroy()
        // unregisterReceiver throws when the receiver is not registered, for example when no
        // workout was started or sendToServer has already unregistered it. The catch absorbs that.
        try {
            unregisterReceiver(locationChangeBroadcastReceiver)
        } catch (e: Exception) {

        }
    }

    /**
     * The MapView needs each activity lifecycle call forwarded to it, here and in the methods
     * below.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.sport_map).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.sport_map).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.sport_map).onSaveInstanceState(outState)
    }

    var adapter: TreeViewAdapter? = null

    companion object {
        /**
         * This is the action of the location result broadcasts that the receiver parses as
         * comma-separated text.
         */
        val RECEIVER_ACTION = "ss_background_location_filter"
    }

    /**
     * Pages are counted from 1. pageAll is 0 until the first response arrives.
     */
    private var pageIndex: Int = 1
    private var pageAll: Int = 0
    /**
     * This list is the data behind the adapter. The group and child indexes from the adapter's
     * handlers point into it.
     */
    var sportListData3List: MutableList<sportListData3> = ArrayList()

}
