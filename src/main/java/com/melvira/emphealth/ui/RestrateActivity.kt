/*
 * Runs a 60-second resting heart rate measurement against the bound RatebeltService. onCreate
 * binds the service, and serviceConnection registers coreCallback. The callback sends connection
 * state to showConnected and heart rates to lastRate, and to heartrates while measuring. The start
 * button runs a one-second RxJava interval that counts down and animates images, then calls
 * onResult at zero to average the samples and store a changed value. showConnected enables the
 * button only in state 1 and cancels any running measurement otherwise; onDestroy unregisters,
 * unbinds and disposes the timer.
 */
package com.melvira.emphealth.ui

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.os.IBinder
import android.view.View

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Animations
import com.dylan.common.sketch.Sketch
import com.melvira.emphealth.IRatebeltCallback
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.event.MaxRateChanged
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.showDialog
import com.yunsean.dynkotlins.extensions.withNext

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_restrate.*
import org.jetbrains.anko.imageResource

class RestrateActivity : BaseActivity() {
    /**
     * Null before onServiceConnected and after a disconnect or onDestroy, so every use goes
     * through a safe call.
     */
    private var coreService: IRatebeltService? = null
    /**
     * Latest rate from the service; showValue displays it only while measuring.
     */
    private var lastRate = 0
    private var measuring = false
    /**
     * Samples collected only while measuring and only when above zero; cleared at each start and
     * averaged by onResult.
     */
    private val heartrates = mutableListOf<Int>()
    /**
     * Holds the countdown subscription so a restart, a lost connection, the final tick or
     * onDestroy can cancel it.
     */
    private var timerDisposable: Disposable? = null
    private var smallIcon = true
    /**
     * Seconds left in the measurement; reset to 60 on each start.
     */
    private var countDown = 60
    /**
     * Never reset; taking it modulo the six images below makes the level animation cycle, so index
     * 7 shows measure_level2.
     */
    private var imageIndex = 0
    private val imageResIds = arrayListOf<Int>(R.drawable.measure_level1, R.drawable.measure_level2,
            R.drawable.measure_level3, R.drawable.measure_level4, R.drawable.measure_level5, R.drawable.measure_level6)
    private val serviceConnection  = object: ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                coreService = IRatebeltService.Stub.asInterface(service)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The callback is registered first, then the current rate and state are read once so
            // the screen fills without waiting for the next change.
            coreService?.registerCallback(coreCallback)
            lastRate = coreService?.heartbeat() ?: 0
            // With no service, state -1 and the fallback text put the screen into its failed
            // state.
            showConnected(coreService?.isConnected() ?: -1, coreService?.lastError() ?: "服务未启动")
            showValue()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            coreService = null
        }
    }
    private val coreCallback = object: IRatebeltCallback.Stub() {
        // Binder callbacks may arrive off the main thread, so view updates are posted with
        // runOnUiThread.
        override fun onConnectChanged(state: Int, error: String?) {
            runOnUiThread { showConnected(state, error) }
        }

        override fun onDeviceChanged(heartrate: Int, battery: Int) {
            lastRate = heartrate
            runOnUiThread {
                // Appending on the UI thread keeps heartrates touched only where onResult also
                // reads it; zero rates are skipped so they cannot pull the average down.
                if (measuring && heartrate > 0) heartrates.add(heartrate)
                showValue()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restrate)
        setTitle("静息心率监测", true)
        ui()
        showValue()
        RatebeltService.ensureMaxRate(ctx)
        // Starts in the failed state until the service reports otherwise.
        showConnected(-1, "设备未连接")
        val service = Intent(ctx, RatebeltService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; this binding is released in onDestroy.
        ctx.bindService(service, serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onBackPressed() {
        // Confirmation is asked only mid-measurement; ok finishes the activity, cancel only closes
        // the dialog.
        if (!measuring) super.onBackPressed() else {
            ctx.showDialog(R.layout.dialog_confirm,
                    object : OnSettingDialogListener {
                        override fun onSettingDialog(dialog: Dialog, contentView: View) {
                            Sketch.set_tv(contentView, R.id.title, "提示")
                            Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "静息心率测量未完成，是否退出？")
                            Sketch.set_tv(contentView, R.id.cancel, "取消")
                            Sketch.set_tv(contentView, R.id.ok, "确定")
                        }
                    },
                    intArrayOf(R.id.ok, R.id.cancel),
                    object : OnDialogItemClickedListener {
                        override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                            dialog.dismiss()
                            when (clickedView.id) {
                                R.id.ok -> finish()
                            }
                        }
                    })
        }
    }

    override fun onDestroy() {
        // Unregisters while the binder is still bound, before unbindService below.
        coreService?.let {
            it.unregisterCallback(coreCallback)
        }
        ctx.unbindService(serviceConnection)
        coreService = null
        // Stops the countdown so no tick touches views after the activity is gone.
        timerDisposable?.dispose()
        timerDisposable = null
        super.onDestroy()
    }

    private fun ui() {
        act.start.isEnabled = false
        act.gifView.setGifResource(R.drawable.location)
        act.start.setBackgroundShader(LinearGradient(0f, 0f, 1000f, 100f, 0xFFF79701.toInt(), 0xFFE34A4E.toInt(), Shader.TileMode.CLAMP))
        act.start.setOnClickListener {
            countDown = 60
            act.start.isEnabled = false
            act.start.text = "测量中(${countDown})..."
            // Drops a timer left from an earlier run so two countdowns never tick together.
            timerDisposable?.dispose()
            measuring = true
            heartrates.clear()
            showValue()
            // Ticks once per second until the countdown runs out, then shows the result
            Observable.interval(0, 1, TimeUnit.SECONDS).withNext {
                // The interval emits at once, so ticks at 0 to 59 seconds take countDown from 60
                // to 0 and the tick at 60 seconds ends the measurement.
                if (countDown < 1) {
                    // onResult clears measuring first, so showValue below shows "---".
                    onResult()
                    timerDisposable?.dispose()
                    timerDisposable = null
                    act.start.isEnabled = true
                    act.start.text = "开始测量"
                    act.level.imageResource = R.drawable.measure_level1
                    act.heartbeat.imageResource = R.drawable.heartbeat
                    showValue()
                } else {
                    --countDown
                    act.start.text = "测量中（$countDown）..."
                    act.level.imageResource = imageResIds[imageIndex++ % imageResIds.size]
                    act.heartbeat.imageResource = if (smallIcon) R.drawable.heartbeat else R.drawable.heartbeat2
                    smallIcon = !smallIcon
                }
            }.subscribeOnMain { timerDisposable = it }
        }
    }
    private fun onResult() {
        measuring = false
        if (heartrates.size < 1) {
            showError("静息心率监测失败！")
            return
        }
        // Integer average truncates: samples 70 and 71 give 70.5, shown and stored as 70.
        val rest = heartrates.average().toInt()
        act.rateResult.text = "您的静息心率：${rest}"
        act.rateTime.text = Date().kdateTime()
        // An unchanged value returns early, so sections are not recomputed and no event is posted.
        if (PreferencesProviderUtils.getInt(applicationContext, "def2", "rate.rest", 0) == rest) return
        PreferencesProviderUtils.putInt(applicationContext, "def2", "rate.rest", rest)
        // Runs only after the new value is stored; MaxRateChanged is then posted on RxBus2 for its
        // subscribers.
        RatebeltService.ensureSections(ctx,true)
        showInfo("设置已生效！")
        RxBus2.getDefault().post(MaxRateChanged())
    }
    private fun showConnected(connected: Int, error: String?) {
        // State 1 means connected, -1 failed and any other value is shown as connecting.
        act.rate.visibility = if (connected == 1) View.VISIBLE else View.GONE
        act.iconPanel.visibility = if (connected == 1) View.VISIBLE else View.GONE
        act.status.text = when (connected) {
            -1 -> error ?: "设备未连接"
            1 -> "正在监测中..."
            else -> "正在连接设备"
        }
        act.level.alpha = if (connected == 1) 1.0f else 0.5f
        act.failed.visibility = if (connected == -1) View.VISIBLE else View.GONE
        // On connecting the GIF fades out over 500 ms and is hidden at the end; it is shown only
        // in state 0.
        if (connected == 1 && act.gifView.visibility == View.VISIBLE) Animations
                .AlphaAnimation(act.gifView, 0f).duration(500).animationListener { act.gifView.visibility = View.GONE }.start()
        else if (connected == 0) act.gifView.visibility = View.VISIBLE
        else act.gifView.visibility = View.GONE
        act.start.isEnabled = connected == 1
        act.start.text = if (connected == 1) "开始测量" else "等待连接"
        // Leaving the connected state stops any running countdown and ends the measurement, so no
        // result is shown for a broken session.
        if (connected != 1) {
            timerDisposable?.dispose()
            timerDisposable = null
            measuring = false
        }
    }
    private fun showValue() {
        // Shows "---" when idle even if the device is connected and reporting rates.
        act.rate.text = if (measuring) lastRate.toString() else "---"
    }
}
