/*
 * Binds to RatebeltService when the view is created and mirrors the belt's connection state, heart
 * rate and battery level into the layout. Connection changes go through showConnected and readings
 * through showValue. Both are reached from the service connection, from the AIDL callback (posted
 * to the UI thread) and from RxBus events. Five zone thresholds read from preferences decide which
 * level image a rate gets. The binding and callback are set up in onViewCreated and released in
 * onDestroyView, callback first.
 */
package com.melvira.emphealth.belt

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cunoraz.gifview.library.GifView
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Animations
import com.melvira.emphealth.Application
import com.melvira.emphealth.IRatebeltCallback
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.event.DeviceChanged
import com.melvira.emphealth.event.Section5Changed
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.RatebeltService.Companion.STATE_Connected
import com.melvira.emphealth.service.RatebeltService.Companion.STATE_Connecting
import com.melvira.emphealth.service.RatebeltService.Companion.STATE_Failed
import com.melvira.emphealth.ui.BindActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.LoadingButton
import com.yunsean.dynkotlins.extensions.withNext

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.imageResource

class BeltMeasureFragment : BaseFragment() {

    override val layoutResId: Int = R.layout.fragment_belt_measure

    /**
     * Zone thresholds filled by loadLevel. showValue tests them from level5 down with strict
     * greater-than, so they only give sensible zones when ascending.
     */
    private var level1 = 0
    private var level2 = 0
    private var level3 = 0
    private var level4 = 0
    private var level5 = 0

    /**
     * Flipped on every timer tick so the heartbeat icon alternates between its two drawables.
     */
    private var smallIcon = true
    private var coreService: IRatebeltService? = null
    /**
     * Cached readings let showValue redraw (for example after loadLevel) without asking the
     * service again.
     */
    private var lastRate: Int = 0
    private var lastBattery: Int = 0
    private val serviceConnection = object : ServiceConnection {
        // Seeds the cached readings and the UI from the service's current state, since the
        // callback only reports later changes.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                // If asInterface throws, the calls below use safe calls and fall back to 0 and
                // STATE_Failed.
                coreService = IRatebeltService.Stub.asInterface(service)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Registration comes before the reads, so a change arriving between them still reaches
            // coreCallback.
            coreService?.registerCallback(coreCallback)
            lastRate = coreService?.heartbeat() ?: 0
            lastBattery = coreService?.battery() ?: 0
            showConnected(coreService?.isConnected() ?: STATE_Failed, coreService?.lastError() ?: "服务未启动")
            showValue()
        }
        override fun onServiceDisconnected(className: ComponentName?) {
            // Only drops the reference; the views keep their last state until a DeviceChanged
            // event or a new connection redraws them.
            coreService = null
        }
    }

    private fun ui() {
        act.findViewById<GifView>(R.id.gifView).setGifResource(R.drawable.location)
        act.findViewById<LoadingButton>(R.id.bind).setBackgroundShader(LinearGradient(0f, 0f, 1000f, 100f, -0x0868ff, -0x1cb5b2, Shader.TileMode.CLAMP))
        act.findViewById<LoadingButton>(R.id.bind).setOnClickListener {
            startActivity(Intent(requireActivity(), BindActivity::class.java))
        }
    }
    private fun timer() {
        // Blink the heartbeat icon once a second
        Observable.interval(1, TimeUnit.SECONDS).withNext {
            // The first tick comes after one second and shows the heartbeat drawable, then the two
            // alternate.
            act.findViewById<ImageView>(R.id.heartbeat).imageResource = if (smallIcon) R.drawable.heartbeat else R.drawable.heartbeat2
            smallIcon = !smallIcon
        }.subscribeOnMain {
            // Passing the subscription to addDisposable ties its lifetime to the fragment's other
            // disposables.
            addDisposable(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ui()
        timer()
        loadLevel()
        // Binding is asynchronous, so the failed state set next is what shows until
        // onServiceConnected runs.
        requireActivity().bindService(Intent(requireActivity(), RatebeltService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        showConnected(STATE_Failed, "设备未连接")
        // The Section5Changed registration is made first, with the old disposiable, and its result
        // is passed into the DeviceChanged registration. The combined result replaces disposiable.
        disposiable =
            RxBus2.getDefault().register(DeviceChanged::class.java, {
                // The service is re-queried rather than cached values being used. With no binding
                // yet, this falls back to STATE_Failed.
                showConnected(coreService?.isConnected() ?: STATE_Failed, coreService?.lastError() ?: "设备未连接")
            }, RxBus2.getDefault().register(Section5Changed::class.java, {
                loadLevel()
            }, disposiable))
    }

    override fun onResume() {
        super.onResume()
        // Asks the bound service to reconnect when the screen returns. Before binding completes,
        // coreService is null and nothing happens.
        coreService?.ensureConnected()
    }

    /**
     * Unregisters before unbinding so the service stops calling into this fragment. The binding
     * made in onViewCreated is let go even if the service never connected or has already
     * disconnected.
     */
    override fun onDestroyView() {
        coreService?.unregisterCallback(coreCallback)
        requireActivity().unbindService(serviceConnection)
        coreService = null
        super.onDestroyView()
    }

    private fun loadLevel() {
        RatebeltService.ensureMaxRate(requireActivity())
        // Defaults of 100, 120, 140, 160 and 180 apply when no value is stored under these keys.
        level1 = PreferencesProviderUtils.getInt(Application.application, "def2", "section.level1", 100)
        level2 = PreferencesProviderUtils.getInt(Application.application, "def2", "section.level2", 120)
        level3 = PreferencesProviderUtils.getInt(Application.application, "def2", "section.level3", 140)
        level4 = PreferencesProviderUtils.getInt(Application.application, "def2", "section.level4", 160)
        level5 = PreferencesProviderUtils.getInt(Application.application, "def2", "section.level5", 180)
        showValue()
    }

    internal fun showConnected(state: Int, reason: String?) {
        // Skipped when the fragment is not attached to an activity.
        if (activity == null) return
        // The bind panel depends only on whether a device is stored, not on the connection state.
        act.findViewById<LinearLayout>(R.id.bindPanel).visibility = if (RatebeltService.hasDevice(requireActivity())) View.GONE else View.VISIBLE
        act.findViewById<TextView>(R.id.rate).visibility = if (state == STATE_Connected) View.VISIBLE else View.GONE
        act.findViewById<LinearLayout>(R.id.iconPanel).visibility = if (state == STATE_Connected) View.VISIBLE else View.GONE
        act.findViewById<LinearLayout>(R.id.batteryPanel).visibility = if (state == STATE_Connected) View.VISIBLE else View.GONE
        act.findViewById<TextView>(R.id.rate).visibility = if (state == STATE_Connected) View.VISIBLE else View.GONE
        act.findViewById<TextView>(R.id.status).text = when (state) {
                                    // A failed state with a null reason falls back to the default
                                    // text.
                                    STATE_Failed -> reason ?: "设备未连接"
                                    STATE_Connected -> "正在监测中..."
                                    else -> "正在连接设备"
                                }
        act.findViewById<ImageView>(R.id.level).alpha = if (state == STATE_Connected) 1.0f else 0.5f
        act.findViewById<ImageView>(R.id.failed).visibility = if (state == STATE_Failed) View.VISIBLE else View.GONE
        // Cancels any running fade before the gif's visibility is decided again.
        act.findViewById<GifView>(R.id.gifView).clearAnimation()
        // Only a visible gif is faded out over 500 ms when the connection succeeds. Otherwise
        // visibility is set at once: shown while connecting, hidden in any other case.
        if (state == STATE_Connected && act.findViewById<GifView>(R.id.gifView).visibility == View.VISIBLE) {
            Animations.AlphaAnimation(act.findViewById<GifView>(R.id.gifView), 0F).duration(500L).animationListener {
                act.findViewById<GifView>(R.id.gifView).visibility = View.GONE
            }.start()
        } else {
            if (state == STATE_Connecting) {
                act.findViewById<GifView>(R.id.gifView).visibility = View.VISIBLE
            } else {
                act.findViewById<GifView>(R.id.gifView).visibility = View.GONE
            }
        }
    }

    internal fun showValue() {
        if (activity == null) return
        act.findViewById<TextView>(R.id.rate).text = "$lastRate"
        // Example with the default thresholds: a rate of 130 exceeds 120 but not 140, giving
        // measure_level3. A rate of exactly 100 is not above level1, giving measure_level1.
        act.findViewById<ImageView>(R.id.level).imageResource = when {
            lastRate > level5 -> R.drawable.measure_level6
            lastRate > level4 -> R.drawable.measure_level5
            lastRate > level3 -> R.drawable.measure_level4
            lastRate > level2 -> R.drawable.measure_level3
            lastRate > level1 -> R.drawable.measure_level2
            else -> R.drawable.measure_level1
        }
        act.findViewById<TextView>(R.id.batteryLevel).text = "$lastBattery%"
        // Bounds are exclusive: 50% gives battery2 and 91% gives battery4.
        act.findViewById<ImageView>(R.id.batteryIcon).imageResource = when {
            lastBattery > 90 -> R.drawable.battery4
            lastBattery > 50 -> R.drawable.battery3
            lastBattery > 30 -> R.drawable.battery2
            else -> R.drawable.battery1
        }
    }

    /**
     * Binder calls can arrive off the main thread, so both methods post their view work with
     * runOnUiThread.
     */
    private val coreCallback = object : IRatebeltCallback.Stub() {
        override fun onConnectChanged(state: Int, reason: String?) {
            requireActivity().runOnUiThread {
                showConnected(state, reason)
            }
        }
        override fun onDeviceChanged(heartrate: Int, battery: Int) {
            // The cached fields are written on the calling thread before posting; showValue then
            // reads them on the UI thread.
            lastRate = heartrate
            lastBattery = battery
            requireActivity().runOnUiThread {
                showValue()
            }
        }
    }
}
