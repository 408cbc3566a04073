/*
 * Shows a blood-pressure screen that binds to WatchService, fills profile fields from the
 * application's user info, and displays readings the service pushes back. onCreate builds the
 * views and starts the bind. When the connection arrives, the callback is registered and ECG is
 * switched off. Each onPulseData call updates the gauge and text on the UI thread. onResume
 * re-reads the user info so changes show whenever the screen returns to the foreground, and
 * onDestroy reverses the registration before unbinding.
 */
package com.melvira.emphealth.watch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.TextView
import com.melvira.emphealth.Application
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.ui.AccountActivity
import com.melvira.emphealth.views.BloodPressureView
import com.yunsean.dynkotlins.extensions.age
import java.util.Calendar

class WatchBpActivity : BaseActivity() {
    /**
     * Stays null until the service connects, and again after a disconnect or a failed conversion,
     * so every call on it goes through a null-safe call.
     */
    private var watchService: IWatchService? = null

    private var calendar: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_bp)
        setTitle("血压", true)
        ui()
        ctx.bindService(Intent(ctx, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        data()
    }

    override fun onDestroy() {
        // If the service connected, PPG is re-enabled and the callback dropped before unbinding.
        watchService?.also { service ->
            service.enablePpg(true)
            service.unregisterCallback(watchCallback)
        }
        ctx.unbindService(watchServiceConnection)
        super.onDestroy()
    }

    fun ui() {
        // The reading text stays hidden until the first onPulseData delivers values.
        act.findViewById<TextView>(R.id.value).visibility = View.GONE
        act.findViewById<TextView>(R.id.toPersonalInfoTv).setOnClickListener {
            startActivity(Intent(ctx, AccountActivity::class.java))
        }
    }
    private fun data() {
        val info = Application.application.userInfo
        info?.also { i ->
            act.findViewById<TextView>(R.id.sex).setText("性别:${i.sex}")
            i.birth?.let { b ->
                calendar = Calendar.getInstance().also { it.time = b }
            }
            // A missing birth date or any missing field falls back to an empty string, so the
            // label keeps its prefix and unit, for example "年龄:岁".
            act.findViewById<TextView>(R.id.age).setText("年龄:${i.birth?.age() ?:""}岁")
            act.findViewById<TextView>(R.id.height).setText("身高:${i.height?.toString() ?:""}cm")
            act.findViewById<TextView>(R.id.weight).setText("体重:${i.weight?.toString() ?:""}kg")
            act.findViewById<TextView>(R.id.sbp).setText("收缩压:${i.sbp?.toString() ?:""}mmHg")
            act.findViewById<TextView>(R.id.dbp).setText("舒张压:${i.dbp?.toString() ?:""}mmHg")
        }
    }

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            watchService = null
        }

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // A conversion failure leaves watchService null, which skips the registration and ECG
            // calls that follow.
            watchService = try {
                IWatchService.Stub.asInterface(binder)
            } catch (e: Exception) {
                null
            }
            watchService?.registerCallback(watchCallback)
            watchService?.enableEcg(false)
        }
    }

    private val watchCallback = object : WatchCallback() {
        override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) {
            // View updates are posted to the main thread because the callback is not assumed to
            // arrive there.
            runOnUiThread {
                act.findViewById<BloodPressureView>(R.id.pressureView).setValue(systolic, diastolic)
                act.findViewById<TextView>(R.id.value).setText("$systolic / $diastolic 毫米汞柱")
                act.findViewById<TextView>(R.id.value).visibility = View.VISIBLE
                // The measuring label is replaced by the value once a reading exists.
                act.findViewById<TextView>(R.id.measuring).visibility = View.GONE
            }
        }
    }


}
