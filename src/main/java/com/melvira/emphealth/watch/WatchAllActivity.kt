/*
 * Runs a one-tap measurement against the watch service: the screen binds to WatchService, and once
 * connected registers a callback that stores each reading into watchData. A start tap spins the
 * circle, asks the service for SpO2 and runs a 30-second countdown, and each SpO2 reading also
 * switches ECG on. When the countdown ends, each non-null field of watchData is written to its
 * view and the pulse rate is saved as a preference. onDestroy turns ECG off, drops the callback
 * and unbinds.
 */
package com.melvira.emphealth.watch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.dylan.common.sketch.Animations
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.datas.WatchData
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.withNext

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

class WatchAllActivity : BaseActivity() {

    /**
     * Null until a binder arrives, after a disconnect, or when conversion fails; start taps are
     * ignored while it is null.
     */
    private var watchService: IWatchService? = null

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // If asInterface throws, the service stays null and no callback is registered, so
            // measurement cannot start.
            watchService = try {
                IWatchService.Stub.asInterface(service)
            } catch (ex: Exception) {
                null
            }
            watchService?.registerCallback(watchCallback)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            watchService = null
        }
    }

    /**
     * Fields are only set, never cleared, in this class, so a reading that does not arrive in a
     * run keeps its value from an earlier run.
     */
    val watchData = WatchData()
    private val watchCallback = object : WatchCallback() {

        override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) {
            watchData.apply {
                this.pulseRate = pulseRate
                this.systolic = systolic
                this.diastolic = diastolic
            }
        }

        override fun onEcgData(heartRate: Int) {
            watchData.heartRate = heartRate
        }

        override fun onGpsData(longitude: Float, latitude: Float, altitude: Float, pressure: Float) {
            watchData.apply {
                this.longitude = longitude
                this.latitude = latitude
                this.altitude = altitude
                this.pressure = pressure
            }
        }

        override fun onSpo2Data(spo2: Int) {
            watchData.spo2 = spo2
            // ECG is enabled only after an SpO2 reading comes in, and this class turns it off only
            // in onDestroy.
            watchService?.enableEcg(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_all)
        setTitle("一键测量", true)
        ui()
        ctx.bindService(Intent(ctx, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Runs before unbindService so the calls still reach the bound interface; skipped entirely
        // when no connection was made.
        watchService?.apply {
            enableEcg(false)
            unregisterCallback(watchCallback)
        }
        ctx.unbindService(watchServiceConnection)
        super.onDestroy()
    }

    fun ui() {
        act.findViewById<TextView>(R.id.start).setOnClickListener { _ ->
            if (watchService==null) return@setOnClickListener
            // Clearing first stops any spin left from an earlier tap before a new one starts.
            act.findViewById<ImageView>(R.id.circleView).clearAnimation()
            // Spins about the view centre until clearAnimation.
            Animations.RotateAnimation(act.findViewById<ImageView>(R.id.circleView), 0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                .duration(2000)
                .repeatCount(Animation.INFINITE)
                .repeatMode(Animation.RESTART)
                .interpolator(LinearInterpolator())
                .start()
            watchService?.measureSpO2()
            // Emits ticks 0 through 29 one second apart, the first at once, so the label counts
            // from 30 down to 1 second.
            Observable.intervalRange(0L, 30L, 0L, 1L, TimeUnit.SECONDS)
                .withNext { tick ->
                    act.findViewById<TextView>(R.id.start).text = "${30-tick}秒"
                }.complete {
                    act.findViewById<TextView>(R.id.start).text = "开始测量"
                    act.findViewById<ImageView>(R.id.circleView).clearAnimation()
                    // Only non-null fields update their views, so a missing reading leaves the
                    // previous text.
                    watchData.apply {
                        if (pulseRate!=null) {
                            act.findViewById<AppCompatTextView>(R.id.ppg).text = "$pulseRate BPM"
                            // Stored under the key hrData as the latest pulse rate.
                            savePref("hrData", pulseRate)
                        }
                        if (systolic!=null&&diastolic!=null) act.findViewById<AppCompatTextView>(R.id.bp).text = "$systolic/${diastolic}mmHg"
                        if (spo2!=null) act.findViewById<AppCompatTextView>(R.id.spo2).text = "$spo2 %"
                        if (heartRate!=null) act.findViewById<AppCompatTextView>(R.id.ecg).text = "$heartRate BPM"
                        // The %.0f format rounds to a whole number, so a pressure of 101.6 shows
                        // as 102 kPa.
                        if (pressure!=null) act.findViewById<AppCompatTextView>(R.id.ap).text = "%.0f kPa".format(pressure)
                        if (altitude!=null) act.findViewById<AppCompatTextView>(R.id.gps).text = "%.0f m".format(altitude)
                    }
                }.subscribeOnMain {
                    // The subscription handle is passed to addDisposable from the base activity.
                    addDisposable(it)
                }
        }
    }
}
