/*
 * Displays live PPG pulse readings from the bound watch service: a pulse rate with a level icon,
 * step, distance and calorie totals, a waveform fed with raw samples, and a heartbeat icon that
 * alternates as packets arrive. onCreate loads the five alarm thresholds, then binds the service;
 * on connection the callback is registered and PPG is switched on. Callback events are posted to
 * the UI thread before they touch views. onDestroy reverses this setup in the opposite order.
 */
package com.melvira.emphealth.watch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.widget.ImageView
import android.widget.TextView

import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.PulseRateView

import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource

class WatchPpgActivity : BaseActivity() {
    /**
     * Set on connection and cleared on disconnect; every call goes through ?. so nothing is sent
     * while unbound.
     */
    private var watchService: IWatchService? = null
    private var mWakelock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_ppg)
        setTitle("PPG脉率监测", true)

        // Thresholds are read synchronously before binding, so showValue has them when the first
        // pulse arrives.
        loadLevel()

        ctx.bindService(Intent(ctx, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Stop PPG and drop the callback before unbinding, while the binder is still usable. The
     * stopping runs only while connected.
     */
    override fun onDestroy() {
        watchService?.let {
            it.enablePpg(false)
            it.unregisterCallback(watchCallback)
        }
        ctx.unbindService(watchServiceConnection)
        mWakelock?.let {
            it.release()
        }
        super.onDestroy()
    }

    private val watchCallback = object : WatchCallback() {
        override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) {
            runOnUiThread {
                showValue(pulseRate)
            }
        }

        override fun onStepData(steps: Int, distance: Int, calorie: Int) {
            runOnUiThread {
                // Calorie and distance arrive scaled by 1000 and are shown with two decimals, e.g.
                // calorie 1234 gives "1.23千卡" and distance 2500 gives "2.50km".
                act.find<TextView>(R.id.calorie).text = "%.2f千卡".format(calorie / 1000f)
                act.find<TextView>(R.id.steps).text = "${steps}步"
                act.find<TextView>(R.id.distance).text = "%.2fkm".format(distance / 1000f)
            }
        }

        override fun onPpgRawData(datas: IntArray) {
            runOnUiThread {
                // Each raw packet is appended to the waveform and also counted for the heartbeat
                // animation.
                act.find<PulseRateView>(R.id.pulseView).offer(datas)
                onPackage()
            }
        }
    }

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName?) {
            watchService = null
        }

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // A binder that cannot be wrapped leaves watchService null, so the registration and
            // PPG start below are skipped.
            watchService = try {
                IWatchService.Stub.asInterface(service)
            } catch (e: Exception) {
                null
            }
            //注册数据监听
            watchService?.registerCallback(watchCallback)
            // PPG is enabled only after the callback is registered, so the callback is in place
            // before PPG data starts.
            watchService?.enablePpg(true)
        }
    }

    /******************************************* PPG数值展示 ******************************************/
    // 告警线
    private var level1 = 0
    private var level2 = 0
    private var level3 = 0
    private var level4 = 0
    private var level5 = 0

    /**
     * 加载预设告警线
     */
    private fun loadLevel() {
        RatebeltService.ensureMaxRate(ctx)
        // Thresholds come from the def2 preferences under section.level1 to section.level5,
        // defaulting to 100, 120, 140, 160 and 180; showValue assumes they rise in that order.
        level1 = PreferencesProviderUtils.getInt(
            applicationContext,
            "def2",
            "section.level1",
            100
        )
        level2 = PreferencesProviderUtils.getInt(
            applicationContext,
            "def2",
            "section.level2",
            120
        )
        level3 = PreferencesProviderUtils.getInt(
            applicationContext,
            "def2",
            "section.level3",
            140
        )
        level4 = PreferencesProviderUtils.getInt(
            applicationContext,
            "def2",
            "section.level4",
            160
        )
        level5 = PreferencesProviderUtils.getInt(
            applicationContext,
            "def2",
            "section.level5",
            180
        )
    }

    private fun showValue(rate: Int) {
        act.find<TextView>(R.id.rate).text = rate.toString()
        act.find<ImageView>(R.id.level)
            .imageResource =
                when {
                    rate > level5 -> R.drawable.measure_level6
                    rate > level4 -> R.drawable.measure_level5
                    rate > level3 -> R.drawable.measure_level4
                    rate > level2 -> R.drawable.measure_level3
                    rate > level1 -> R.drawable.measure_level2
                    else -> R.drawable.measure_level1
                }
    }

    /******************************************* PPG判断心跳动画 ******************************************/
    private var packageCount = 0
    /**
     * The count wraps every 30 packets: the 10th shows the heartbeat image and the 30th shows
     * heartbeat2 and resets to 0, so the icon swaps after 10 and then 20 more packets.
     */
    private fun onPackage() {
        packageCount++
        if (packageCount == 10) {
            act.find<ImageView>(R.id.heartbeat).imageResource = R.drawable.heartbeat
        } else if (packageCount == 30) {
            act.find<ImageView>(R.id.heartbeat).imageResource = R.drawable.heartbeat2
            packageCount = 0
        }

    }
}
