/*
 * Runs a single on-demand blood oxygen measurement through the bound watch service. The start
 * button asks the service to measure, disables itself and shows a ripple animation; when the
 * callback delivers a SpO2 value, the button is re-enabled, the percentage is shown in text and on
 * the arc, the ripple is hidden and the measurement is stopped. The callback is registered on
 * connection and removed before unbinding in onDestroy.
 */
package com.melvira.emphealth.watch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.views.ArcProgressView
import com.melvira.emphealth.views.PulseRippleView

import org.jetbrains.anko.find

class WatchSpo2Activity : BaseActivity() {

    private var watchService: IWatchService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_spo2)
        setTitle("血氧监测", true)

        ui()

        ctx.bindService(
            Intent(ctx, WatchService::class.java),
            watchServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * The callback is removed before unbinding, when a service is connected.
     */
    override fun onDestroy() {
        watchService?.let {
            it.unregisterCallback(watchCallback)
        }
        ctx.unbindService(watchServiceConnection)
        super.onDestroy()
    }

    private val watchCallback = object : WatchCallback() {
        override fun onSpo2Data(spo2: Int) {
            // The result may arrive off the UI thread, so all view updates are posted to it.
            runOnUiThread {
                act.find<Button>(R.id.start).isEnabled = true
                act.find<Button>(R.id.start).text = "开始测量"
                act.find<TextView>(R.id.value).text = "$spo2%"
                act.find<PulseRippleView>(R.id.pulseRippleView).visibility = View.GONE
                act.find<ArcProgressView>(R.id.arcProgressView).setValue(spo2)
                // Measurement is stopped once a value arrives, so each tap of the start button
                // yields one reading.
                watchService?.stopSpO2()
            }
        }
    }

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName?) {
            watchService = null
        }

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            watchService = try {
                IWatchService.Stub.asInterface(service)
            } catch (e: Exception) {
                null
            }
            //注册数据监听
            watchService?.registerCallback(watchCallback)
        }
    }

    private fun ui() {
        // The ripple stays hidden until a measurement is started.
        act.find<PulseRippleView>(R.id.pulseRippleView).visibility = View.GONE
        act.find<Button>(R.id.start).setOnClickListener {
            // Taps before the service connects, or after it disconnects, do nothing.
            if (watchService == null) return@setOnClickListener
            watchService?.measureSpO2()
            act.find<Button>(R.id.start).isEnabled = false
            act.find<Button>(R.id.start).text = "测量中..."
            act.find<PulseRippleView>(R.id.pulseRippleView).visibility = View.VISIBLE
            // A small arc value marks the measurement as running until the real reading replaces
            // it.
            act.find<ArcProgressView>(R.id.arcProgressView).setValue(5)
        }
    }
}
