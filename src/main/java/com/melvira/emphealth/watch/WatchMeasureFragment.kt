/*
 * Shows live watch readings on a dashboard and flags when newer watch firmware is available.
 * onViewCreated wires the panel clicks, asks the server for the latest version for the saved
 * device name, builds the wave animation and binds WatchService. Once the binder arrives, the
 * connection state is shown and watchCallback is registered, and each callback moves to the UI
 * thread to update text views. checkVersion needs both the server result and the version the watch
 * reports, which can arrive in either order, and it stores its verdict in a "newVersion"
 * preference that showNew turns into the banner's visibility. The animator set is built once,
 * started in onResume, ended in onPause, and the service is unbound in onDestroyView.
 */
package com.melvira.emphealth.watch

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import com.dylan.common.rx.RxBus2
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.views.WaveView
import com.melvira.emphealth.Application
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.event.DeviceChanged
import com.melvira.emphealth.model.VersionResult
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.ui.UpdateActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.TextViewAlwaysMarquee
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.subscribeOnMain
import com.yunsean.dynkotlins.extensions.withNext

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity

class WatchMeasureFragment : BaseFragment() {
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestroyView, so
     * every use goes through a safe call.
     */
    private var watchService: IWatchService? = null
    /**
     * Firmware version reported by the watch through onVersion; checkVersion compares it with
     * newVersion only when both are set.
     */
    private var curVersion: Int? = null
    private var newVersion: VersionResult? = null
    private var batteryLevel: Int = 0
    /**
     * Assigned once by waveView and reused on every resume and pause.
     */
    private var animatorSet: AnimatorSet? = null
    override val layoutResId: Int = R.layout.fragment_watch_measure
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                // If asInterface throws, watchService keeps its previous value, which is null on a
                // first connect, so the apply block below is skipped.
                watchService = IWatchService.Stub.asInterface(service)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            watchService?.apply {
                // The binder can arrive after the fragment is detached; this check keeps
                // showConnected and callback registration off a fragment with no activity.
                if (this@WatchMeasureFragment.isAdded) {
                    // isConnected returns the numeric state that showConnected maps to a badge; a
                    // null lastError is replaced with a fixed message.
                    showConnected(this.isConnected(), this.lastError() ?: "服务未启动")
                    this.registerCallback(watchCallback)
                }
            }
        }

        override fun onServiceDisconnected(cn: ComponentName?) {
            watchService = null
        }
    }

    /**
     * Called for permission request code 110, which the newVersion2 click starts; opens
     * UpdateActivity with the server version result and request code 114.
     */
    @RequestPermissionResult(requestCode = 110)
    private fun afterPermission() {
        startActivityForResult(AnkoInternals.createIntent(requireActivity(), UpdateActivity::class.java,
                arrayOf<Pair<String, Any?>>(Pair("version", newVersion), Pair("battery", 100))), 114)
    }

    /**
     * Handles request code 114 from UpdateActivity by hiding the update banner.
     */
    @ActivityResult(requestCode = 114)
    private fun afterUpdate() {
        act.findViewById<LinearLayout>(R.id.newVersion2).visibility = View.GONE
    }

    /**
     * Each callback posts its work with runOnUiThread so views are only touched on the main
     * thread, and the activity check inside the posted block covers a detach between posting and
     * running.
     */
    private val watchCallback = object : WatchCallback() {

        override fun onConnectChanged(state: Int, reason: String?) {
            requireActivity().runOnUiThread {
                showConnected(state, reason)
            }
        }

        override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) {
            requireActivity().runOnUiThread {
                if (activity != null) {
                    act.findViewById<AppCompatTextView>(R.id.ppg).text = pulseRate.toString() + " BPM"
                    act.findViewById<AppCompatTextView>(R.id.bp).text = "$systolic/${diastolic}mmHg"
                }
            }
        }

        override fun onSpo2Data(spo2: Int) {
            requireActivity().runOnUiThread {
                if (activity != null) {
                    act.findViewById<AppCompatTextView>(R.id.spo2).text = "$spo2 %"
                }
            }
        }

        override fun onEcgData(hr: Int) {
            requireActivity().runOnUiThread {
                if (activity != null) {
                    act.findViewById<AppCompatTextView>(R.id.ecg).text = hr.toString() + " BPM"
                }
            }
        }

        override fun onStepData(steps: Int, distance: Int, calorie: Int) {
            requireActivity().runOnUiThread {
                if (activity != null) {
                    act.findViewById<TextView>(R.id.stepCount).text = steps.toString()
                    // Calorie is divided by 1000 and shown with two decimals, e.g. 12345 becomes
                    // "12.35 KCal".
                    act.findViewById<TextView>(R.id.calorie).text = String.format("%.2f KCal", calorie / 1000f)
                }
            }
        }

        // Only version is used; storing it lets checkVersion run if the server result has already
        // arrived.
        override fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {
            requireActivity().runOnUiThread {
                if (activity != null) {
                    curVersion = version
                    checkVersion()
                }
            }
        }

        override fun onGpsData(longitude: Float, latitude: Float, altitude: Float, pressure: Float) {
            requireActivity().runOnUiThread {
                if (activity != null) {
                    // Pressure and altitude are rounded to whole numbers, e.g. 101.6 shows as "102
                    // kPa".
                    act.findViewById<AppCompatTextView>(R.id.ap).text = String.format("%.0f kPa", pressure)
                    act.findViewById<AppCompatTextView>(R.id.gps).text = String.format("%.0f m", altitude)
                }
            }
        }
    }

    /**
     * ui and waveView look up views through act, so they run after the view exists.
     * BIND_AUTO_CREATE starts the service if needed, and the binder arrives later in
     * serviceConnection.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ui()
        data()
        waveView()
        val intent = Intent(requireActivity(), WatchService::class.java)
        requireActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        disposiable = RxBus2.getDefault().register(
                DeviceChanged::class.java, {
        }, disposiable)
    }

    override fun onResume() {
        super.onResume()
        // Fills the ECG field from the cached "hrData" preference until onEcgData delivers a
        // value; nothing changes when the key is absent.
        val hrData = context.readPref("hrData")
        hrData?.let {
            act.findViewById<AppCompatTextView>(R.id.ecg).text = context.readPref("hrData") + " BPM"
        }
        // Refreshes the banner from the saved flag, restarts the wave animation and asks a bound
        // service to reconnect.
        showNew()
        animatorSet?.start()
        watchService?.ensureConnected()
    }

    override fun onPause() {
        // end() moves the animators to their final values and stops them; onResume starts the set
        // again.
        animatorSet?.end()
        super.onPause()
    }

    /**
     * The callback is unregistered before unbinding, while the binder is still live. That step
     * is skipped when no service ever connected.
     */
    override fun onDestroyView() {
        watchService?.apply {
            this.unregisterCallback(watchCallback)
        }
        requireActivity().unbindService(serviceConnection)
        watchService = null
        super.onDestroyView()
    }

    /**
     * Reads the flag saved by checkVersion: "true" shows the banner, any other value hides it, and
     * a missing key leaves visibility unchanged.
     */
    private fun showNew() {
        context.readPref("newVersion")?.let {
            if (it == "true") act.findViewById<LinearLayout>(R.id.newVersion2).visibility = View.VISIBLE
            else act.findViewById<LinearLayout>(R.id.newVersion2).visibility = View.GONE
        }
    }

    private fun ui() {
        // Each panel only opens when the watch is connected (state 1)
        act.findViewById<TextView>(R.id.oneClick).setOnClickListener {
            // With no bound service the state counts as STATE_Failed, so clicks do nothing before
            // the binder arrives.
            val status = watchService?.isConnected() ?: WatchService.STATE_Failed
            if (status == WatchService.STATE_Connected) {
                requireActivity().startActivity<WatchAllActivity>()
            }
        }
        act.findViewById<CardView>(R.id.ppgPanel).setOnClickListener {
            val status = watchService?.isConnected() ?: WatchService.STATE_Failed
            if (status == WatchService.STATE_Connected) {
                requireActivity().startActivity<WatchPpgActivity>()
            }
        }
        act.findViewById<CardView>(R.id.ecgPanel).setOnClickListener {
            val status = watchService?.isConnected() ?: WatchService.STATE_Failed
            if (status == WatchService.STATE_Connected) {
                requireActivity().startActivity<WatchEcgActivity>()
            }
        }
        act.findViewById<CardView>(R.id.bpPanel).setOnClickListener {
            val status = watchService?.isConnected() ?: WatchService.STATE_Failed
            if (status == WatchService.STATE_Connected) {
                requireActivity().startActivity<WatchBpActivity>()
            }
        }
        act.findViewById<CardView>(R.id.spo2Panel).setOnClickListener {
            val status = watchService?.isConnected() ?: WatchService.STATE_Failed
            if (status == WatchService.STATE_Connected) {
                requireActivity().startActivity<WatchSpo2Activity>()
            }
        }
        // Tapping the banner first asks for storage write permission; the dispatcher then calls
        // afterPermission for request code 110.
        act.findViewById<LinearLayout>(R.id.newVersion2).setOnClickListener {
            RequestPermissionResultDispatch.requestPermissions(this@WatchMeasureFragment, 110,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    private fun data() {
        // The device name comes from the "def2" preference store. Only "EPS68" triggers a version
        // query; any other name, including the empty default, skips the update check.
        val type = PreferencesProviderUtils.getString(Application.application, "def2", "device.name", "") ?: ""
        when (type) {
            "EPS68" -> UserApi.api.getVersion("EPS68")
                    .withNext {
                        newVersion = it
                        checkVersion()
                    }
                    .subscribeOnMain {
                        addDisposable(it)
                    }
        }
    }

    /**
     * Does nothing until both versions are known. It flags an update only when wareVersion is
     * strictly greater, e.g. 12 over 11, and saves the flag that showNew reads to show the banner.
     */
    private fun checkVersion() {
        if (curVersion != null && newVersion != null) {
            if (newVersion!!.wareVersion > curVersion!!) {
                // Two views are involved: the marquee text is set here directly, and the
                // newVersion2 banner follows through the saved flag and showNew.
                act.findViewById<TextViewAlwaysMarquee>(R.id.newVersion).visibility = View.VISIBLE
                requireActivity().savePref("newVersion", true)
            } else {
                act.findViewById<TextViewAlwaysMarquee>(R.id.newVersion).visibility = View.GONE
                requireActivity().savePref("newVersion", false)
            }
            // Runs after savePref so the banner reflects the flag just written.
            showNew()
        }
    }

    // connect: 1 = connected, 0 = connecting, -1 and others = disconnected
    fun showConnected(connect: Int, error: String?) {
        if (activity == null) return
        // Connecting gets its own background, while the text below treats connecting the same as
        // disconnected.
        act.findViewById<TextView>(R.id.deviceStatus).backgroundResource = when (connect) {
            WatchService.STATE_Connected -> R.drawable.shape_device_connected
            WatchService.STATE_Connecting -> R.drawable.shape_device_connecting
            else -> R.drawable.shape_device_disconnected
        }
        act.findViewById<TextView>(R.id.deviceStatus).text = when (connect) {
            WatchService.STATE_Connected -> "已连接"
            else -> "未连接"
        }
        // When connected, the banner is restored from the saved flag. When failed, it is hidden.
        // While connecting, it is left as it is.
        when (connect) {
            WatchService.STATE_Connected -> {
                showNew()
            }
            WatchService.STATE_Failed -> {
                act.findViewById<LinearLayout>(R.id.newVersion2).visibility = View.GONE
            }
        }
    }

    private fun waveView() {
        act.findViewById<WaveView>(R.id.waveView).apply {
            this.setShowWave(true)
            // 0.8 is only the starting level; waterLevelAnim then moves it between 0.65 and 0.8.
            this.waterLevelRatio = 0.8f
            this.setWaveColor(0xFFFEBA9A.toInt(), 0xFFFFA88F.toInt())
            this.setBackgroundColor(0xffffff)
            this.setBorder(requireActivity().dip(1), 0xFFFFA88F.toInt())
            this.amplitudeRatio = 0.05f
        }

        val animators: MutableList<Animator> = ArrayList()
        // ObjectAnimator sets the property through its name, so WaveView needs a waveShiftRatio
        // setter. The linear 0-to-1 loop scrolls one full wave every 3000 ms.
        val waveShiftAnim = ObjectAnimator.ofFloat(act.findViewById<WaveView>(R.id.waveView), "waveShiftRatio", 0f, 1f)
        waveShiftAnim.repeatCount = ValueAnimator.INFINITE
        waveShiftAnim.duration = 3000
        waveShiftAnim.interpolator = LinearInterpolator()
        animators.add(waveShiftAnim)
        val waterLevelAnim = ObjectAnimator.ofFloat(act.findViewById<WaveView>(R.id.waveView), "waterLevelRatio", 0.65f, 0.8f)
        waterLevelAnim.repeatCount = ValueAnimator.INFINITE
        // REVERSE makes the level rise from 0.65 to 0.8 and fall back, taking 5000 ms each way and
        // slowing near each end.
        waterLevelAnim.repeatMode = ValueAnimator.REVERSE
        waterLevelAnim.duration = 5000
        waterLevelAnim.interpolator = DecelerateInterpolator()
        animators.add(waterLevelAnim)
        val animatorSet = AnimatorSet()
        // Both animators run together; the set is not started here, and onResume starts it.
        animatorSet.playTogether(animators)
        this.animatorSet = animatorSet
    }

}
