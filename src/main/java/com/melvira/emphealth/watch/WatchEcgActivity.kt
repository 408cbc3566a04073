/*
 * Runs one timed ECG measurement from a watch and uploads the result. The activity binds to
 * WatchService and registers a callback whose data handlers record samples only while isMeasuring
 * is true. Pressing start shows a guide dialog, then countdown runs a ten-tick timer, measure runs
 * a sixty-second window, and its completion clears isMeasuring and calls upload. Raw ECG packets
 * and pulse rates are collected into companion-object arrays and counters. These are reset at
 * start and read back when uploading.
 */
package com.melvira.emphealth.watch

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.dylan.common.sketch.Animations
import com.melvira.emphealth.Application
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions._visible
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.next
import com.yunsean.dynkotlins.extensions.nextOnMain
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.showDialog
import com.yunsean.dynkotlins.extensions.withNext

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_watch_ecg.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.jetbrains.anko.imageResource
import org.json.JSONObject

class WatchEcgActivity : BaseActivity() {

    /**
     * Companion state outlives any one activity instance. ecgArray holds up to 5000 ten-point
     * packets (50000 samples), rateArray up to 15000 pulse readings, and each counter gives the
     * next free slot in its array.
     */
    companion object {
        val ecgArray = Array(5000) { IntArray(10) }
        val rateArray = IntArray(15000)
        var ecgCount = 0
        var averageRate = 0
        var rateCount = 0
        var testTime = ""
    }

    private var watchService: IWatchService? = null
    private var timerDisposable: Disposable? = null
    private var packageCount = 0
    private var isMeasuring = false
    /**
     * Measurement length in seconds. It is the progress bar maximum, the number of timer ticks in
     * measure and the uploaded duration.
     */
    private val period = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_ecg)
        setTitle("ECG心率测量", true)
        ui()
        ctx.bindService(Intent(ctx, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // When the service is connected, ECG is disabled and the callback removed before
        // unbinding.
        watchService?.apply {
            enableEcg(false)
            unregisterCallback(watchCallback)
        }
        ctx.unbindService(watchServiceConnection)
        act.heartView.clear()
        super.onDestroy()
    }

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName?) {
            watchService = null
        }

        // If asInterface throws, watchService stays null and later calls through it are skipped.
        // ECG streaming is switched off until the user starts a measurement.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            watchService = try {
                IWatchService.Stub.asInterface(service)
            } catch (ignored: Exception) {
                null
            }
            watchService?.registerCallback(watchCallback)
            watchService?.enableEcg(false)
        }
    }

    private val watchCallback = object : WatchCallback() {

        // Updates the displayed rate even when no measurement is running, unlike the two handlers
        // below.
        override fun onEcgData(hr: Int) {
            runOnUiThread {
                act.rate.text = hr.toString()
            }
        }

        override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) {
            // 实时心率
            runOnUiThread {
                if (isMeasuring) {
                    savePref("hrData", pulseRate)
                    act.rate.text = pulseRate.toString()
                    rateArray[rateCount] = pulseRate
                    rateCount++
                }
            }
        }

        // 原始心电数据，每次返回10个点
        override fun onEcgRawData(datas: IntArray) {
            runOnUiThread {
                if (isMeasuring) {
                    act.heartView.offer(datas)
                    // Each packet fills one row, so after a full window ecgCount equals the number
                    // of packets received.
                    ecgArray[ecgCount] = datas
                    ecgCount++
                    onPackage()
                }
            }
        }
    }

    /**
     * 初始化界面
     */
    private fun ui() {
        act.progressView.maxProgress = period
        act.progressView.progress = 0

        // Counters are cleared and ECG enabled before the dialog, and countdown clears and enables
        // them again once OK is pressed.
        act.start.setOnClickListener {
            watchService?.enableEcg(true)
            ecgCount = 0
            rateCount = 0
            showDialog(R.layout.dialog_ecg_guide, null, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    if (clickedView.id == R.id.ok) countdown()
                }
            })

        }

        act.toReport.setOnClickListener {
            val intent = Intent(ctx, EcgHistoryActivity::class.java)
            intent.putExtra("where", "ecgActivity")
            startActivity(intent)
        }
    }

    /**
     * 开始测量
     */
    fun countdown() {
        act.progressView.progress = 0
        isMeasuring = false
        // Disposing the earlier countdown makes a repeated call restart from ten instead of
        // running two timers.
        timerDisposable?.dispose()
        ecgCount = 0
        rateCount = 0
        act.toReport._visible = false
        watchService?.enableEcg(true)
        act.start.text = "请准备..."
        act.start.isEnabled = false

        // Emits 0 to 9, one per second starting immediately, so the label shows 10 down to 1. The
        // completion, and so measure, comes right after the tenth tick.
        Observable.intervalRange(0, 10, 0, 1, TimeUnit.SECONDS).withNext {
            act.countdown.visibility = View.VISIBLE
            act.countdown.text = "${10 - it}"
            act.countdown.clearAnimation()
            Animations.ScaleAnimation(act.countdown, 1f, 0f, 1f, 0f, 0.5f, 1f).duration(800).fillAfter(true).animationListener {
                act.countdown.visibility = View.GONE
            }.start()
        }.complete {
            measure()
        }.subscribeOnMain {
            timerDisposable = it
        }
    }

    private fun measure() {
        // Animates the bar from 60 back to 0 over one second as a visual reset before the timed
        // window fills it again.
        ObjectAnimator.ofInt(act.progressView, "progress", period, 0).apply {
            duration = 1000
            interpolator = DecelerateInterpolator()
        }.start()

        testTime = System.currentTimeMillis().kdateTime().toString()
        act.rate.text = "--"
        act.start.text = "测量中..."
        act.start.isEnabled = false
        isMeasuring = true
        // Emits 1 to 60 at one-second steps starting at once, so the bar reaches its maximum near
        // the 59th second and completion follows the last tick.
        Observable.intervalRange(1, period.toLong(), 0, 1, TimeUnit.SECONDS).nextOnMain {
            act.progressView.progress = it.toInt()
        }.complete {
            // Clearing the flag before upload stops the callbacks from adding samples while the
            // arrays are being copied.
            isMeasuring = false
            act.start.text = "开始测量"
            upload()
            act.start.isEnabled = true
            act.heartbeat.imageResource = R.drawable.heartbeat2
            if (ecgCount != 0) act.toReport._visible = true
        }.subscribeOnMain {
            addDisposable(it)
        }

    }

    /**
     * 波形跳动
     */
    private fun onPackage() {
        // Cycles over 30 packets: the image switches at the 10th and switches back at the 30th,
        // when the counter restarts. The counter is not reset between measurements.
        packageCount++
        if (packageCount == 10) {
            act.heartbeat.imageResource = R.drawable.heartbeat
        } else if (packageCount == 30) {
            act.heartbeat.imageResource = R.drawable.heartbeat2
            packageCount = 0
        }
    }

    /**
     * 上传
     */
    private fun upload() {
        // Flattens the packets in arrival order. For example, 3 packets give 30 samples with
        // packet i at indices i*10 to i*10+9.
        val totalEcg = IntArray(ecgCount * 10)
        val heartRates = IntArray(rateCount)

        if (ecgCount > 0) {
            var p = 0
            for (i in 0 until ecgCount) {
                for (j in 0..9) {
                    totalEcg[p] = ecgArray[i][j]
                    p += 1
                }
            }
        }
        System.arraycopy(rateArray, 0, heartRates, 0, rateCount)
        // With no pulse readings, average() returns NaN and toInt() turns it into 0.
        averageRate = heartRates.average().toInt()

        // Both arrays are serialised to JSON text first, so the request carries them as string
        // fields, not nested JSON arrays.
        val ecgFilterSignals = Gsons.gson.toJson(totalEcg)
        val ecgHearts = Gsons.gson.toJson(heartRates)
        val json = JSONObject()
        json.put("aveHeart", averageRate)
        json.put("AveHrv", null)
        json.put("AveQt", null)
        json.put("aveResRate", null)
        json.put("ecgFilterSignals", ecgFilterSignals)
        json.put("ecgHearts", ecgHearts)
        json.put("ecgcType", "4")
        json.put("EcgHrvs", null)
        json.put("EcgQts", null)
        json.put("EcgResRates", null)
        json.put("EcgcLead", null)
        json.put("OriginalSignals", null)
        // Device details come from stored preferences, with an empty string when none is saved.
        json.put("equMac", PreferencesProviderUtils.getString(applicationContext, "def2", "device.bssid", "") ?: "")
        json.put("equName", PreferencesProviderUtils.getString(applicationContext, "def2", "device.name", "") ?: "")
        json.put("testTime", testTime)
        json.put("duration", period)
        // Samples per minute inverted: 6000 samples give 60000 / 6000 = 10. An empty recording
        // sends 0 and avoids dividing by zero.
        json.put("uploadFrequency", if (totalEcg.isEmpty()) 0 else 60000 / totalEcg.size)
        json.put("userId", PreferencesProviderUtils.getLong(applicationContext, "def2", "mUserId", 0))

        val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        // The outcome is only shown in awe_note_tv and logged, and a failed upload is not retried.
        UserApi.api.addEcgChart(Application.application.userToken, body).next {
            act.awe_note_tv.text = "上传成功   数组size:${totalEcg.size}    strLength:${ecgFilterSignals.length}"
            logUtil.show("上传${totalEcg.size}条数据成功！   压缩前:${ecgFilterSignals.length}  ")
        }.error {
            it.printStackTrace()
            act.awe_note_tv.text = "上传失败:${it.message}   数组size:${totalEcg.size}    strLength:${ecgFilterSignals.length}"
            logUtil.show("upload err: ${it.message}")
        }
    }

}
