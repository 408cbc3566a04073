/*
 * Shows the bound device's details with a QR code for it, and offers unbinding, firmware update
 * and recovery. On creation it reads the saved device name and address from preferences and binds
 * either the watch service or the heart-rate belt service. When the binder arrives, it fills in
 * status and connect time and registers a callback that keeps those views current. The watch's
 * reported version and the server's version are kept in fields, and checkVersion compares them
 * once both exist. The update and recovery buttons first request storage permission, and the
 * permission result opens UpdateActivity with request code 114.
 */
package com.melvira.emphealth.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Drawables
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.melvira.emphealth.Application
import com.melvira.emphealth.IRatebeltCallback
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.event.DeviceChanged
import com.melvira.emphealth.model.VersionResult
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.WatchCallback
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.dip2px
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.toastex
import com.yunsean.dynkotlins.extensions.withNext

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor

class DeviceActivity : BaseActivity() {

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every use goes
     * through a safe call.
     */
    private var watchService: IWatchService? = null

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // If asInterface throws, the field stays null, the let block is skipped and the status
            // views keep their layout defaults.
            watchService = try { IWatchService.Stub.asInterface(service) } catch (e: Exception) { null }
            watchService?.let {
                it.registerCallback(watchCallback)
                act.findViewById<TextView>(R.id.connectTime).text = it.lastConnected().kdateTime()
                // connection state: 0 = disconnected, 1 = connected, other = error
                act.findViewById<TextView>(R.id.status).text = when (it.isConnected()) {
                    0 -> "未连接"
                    1 -> "已连接"
                    else -> watchService?.lastError() ?: "未连接"
                }
                // isConnected() is called again here, so the text and the colour can come from
                // different states if the connection changes between the two calls; the three
                // states each get their own colour, with light grey for any error code.
                act.findViewById<TextView>(R.id.status).textColor = when (it.isConnected()) {
                    1 -> 0xff32b60b.toInt()
                    0 -> 0xffff9800.toInt()
                    else -> Color.LTGRAY
                }
            }
        }

        // Only clears the field; a later reconnect goes back through onServiceConnected, which
        // registers the callback again.
        override fun onServiceDisconnected(className: ComponentName) {
            watchService = null
        }
    }

    /**
     * curVersion comes from the watch's onVersion and newVersion from the server; checkVersion
     * does nothing until both are set.
     */
    private var curVersion: Int? = null
    private var newVersion: VersionResult? = null
    /**
     * Stays 0 until the watch reports a battery level, and is passed unchanged to UpdateActivity.
     */
    private var batteryLevel = 0
    /**
     * Each callback hops to the UI thread with runOnUiThread before touching views.
     */
    private val watchCallback = object : WatchCallback() {
        override fun onConnectChanged(state: Int, reason: String?) {
            runOnUiThread {
                act.findViewById<TextView>(R.id.status).text = when (state) {
                    0 -> "未连接"
                    1 -> "已连接"
                    else -> reason ?: "未连接"
                }
                // The connect time is stamped only when the state becomes 1, so after a disconnect
                // it still shows the last connection.
                if (state == 1)
                    act.findViewById<TextView>(R.id.connectTime).text = System.currentTimeMillis().kdateTime()

                act.findViewById<TextView>(R.id.status).textColor = when (state) {
                    0 -> 0xffff9800.toInt()
                    1 -> 0xff32b60b.toInt()
                    else -> Color.LTGRAY
                }
            }
        }

        // Only the three display parts, version and battery are used; for example, parts 1, 2 and
        // 3 display as "1.2.3", while the integer version is what checkVersion compares.
        override fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {
            runOnUiThread {
                act.findViewById<TextView>(R.id.version).text = "$showVersion1.$showVersion2.$showVersion3"
                curVersion = version
                batteryLevel = battery
                // If the server reply has not arrived yet, this returns early, and the reply
                // handler in data() calls checkVersion again.
                checkVersion()
            }
        }
    }

    private var beltService: IRatebeltService? = null
    /**
     * Set in ui() from the same device name that picks the service, so onDestroy unbinds the
     * connection that was actually bound.
     */
    private var beltBound = false

    private val beltServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            beltService = try { IRatebeltService.Stub.asInterface(service) } catch (e: Exception) { null }
            beltService?.let {
                it.registerCallback(beltCallback)
                act.findViewById<TextView>(R.id.connectTime).text = it.lastConnected().kdateTime()
                act.findViewById<TextView>(R.id.status).text = when (it.isConnected()) {
                    0 -> "未连接"
                    1 -> "已连接"
                    else -> beltService?.lastError() ?: "未连接"
                }
                act.findViewById<TextView>(R.id.status).textColor = when (it.isConnected()) {
                    1 -> 0xff32b60b.toInt()
                    0 -> 0xffff9800.toInt()
                    else -> Color.LTGRAY
                }
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            beltService = null
        }
    }

    private val beltCallback = object : IRatebeltCallback.Stub() {
        override fun onConnectChanged(state: Int, reason: String?) {
            runOnUiThread {
                // Unlike the watch callback, this stamps the time on every state change, including
                // disconnects.
                act.findViewById<TextView>(R.id.connectTime).text = System.currentTimeMillis().kdateTime()

                act.findViewById<TextView>(R.id.status).text = when (state) {
                    0 -> "未连接"
                    1 -> "已连接"
                    else -> reason ?: "未连接"
                }

                act.findViewById<TextView>(R.id.status).textColor = when (state) {
                    1 -> 0xff32b60b.toInt()
                    0 -> 0xffff9800.toInt()
                    else -> Color.LTGRAY
                }
            }
        }

        override fun onDeviceChanged(heartrate: Int, battery: Int) {

        }
    }

    /**
     * ui() runs before data() so the update button is already hidden before any version check can
     * show it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        setTitle("设备二维码", true)
        ui()
        data()
    }

    override fun onDestroy() {
        // The callback is unregistered before unbinding, while the binder can still take the call.
        // The connection that ui() bound is unbound whether or not its service connected.
        watchService?.apply {
            unregisterCallback(watchCallback)
        }
        beltService?.apply {
            unregisterCallback(beltCallback)
        }
        ctx.unbindService(if (beltBound) beltServiceConnection else watchServiceConnection)
        super.onDestroy()
    }

    private fun ui() {
        // An empty default and the elvis fallback make type and addr non-null for the string
        // comparisons and the QR text below.
        val type = PreferencesProviderUtils.getString(applicationContext,
                "def2", "device.name", "") ?: ""
        val addr = PreferencesProviderUtils.getString(applicationContext,
                "def2", "device.bssid", "") ?: ""

        // Only RecoveryPlusH1 binds the belt service; EPS68 and every other name, including an
        // empty one, bind the watch service.
        beltBound = type == "RecoveryPlusH1"
        if (type == "EPS68")
            ctx.bindService(Intent(ctx, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)
        else if (type == "RecoveryPlusH1")
            ctx.bindService(Intent(ctx, RatebeltService::class.java), beltServiceConnection, Context.BIND_AUTO_CREATE)
        else
            ctx.bindService(Intent(ctx, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)

        act.findViewById<TextView>(R.id.newVersion).visibility = View.GONE
        act.findViewById<TextView>(R.id.recovery).visibility = View.GONE
        act.findViewById<TextView>(R.id.bssid).text = addr
        // Every name other than EPS68, including DfuTarg, gets the belt label.
        act.findViewById<TextView>(R.id.type).text = if (type == "EPS68") "智能手表 ESP68 Watch" else "心率带设备"
        act.findViewById<TextView>(R.id.unbind).setOnClickListener {
            // Local state is cleared only if setupService succeeds; on success the device prefs
            // are emptied, DeviceChanged is posted, the saved update flag is reset and the screen
            // closes.
            if (Application.application.setupService("", "")) {
                PreferencesProviderUtils.putString(Application.application, "def2", "device.name", "")
                PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", "")
                RxBus2.getDefault().post(DeviceChanged())
                showInfo("设备已解绑！")
                savePref("newVersion", false)
                finish()
            } else
                showError("解绑设备失败，请稍后再试！")

        }
        act.findViewById<TextView>(R.id.newVersion).setOnClickListener {
            // Request code 110 is dispatched to afterUpdatePermission and 111 to
            // afterRecoveryPermission through their annotations.
            RequestPermissionResultDispatch.requestPermissions(this, 110, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        act.findViewById<TextView>(R.id.recovery).setOnClickListener {
            RequestPermissionResultDispatch.requestPermissions(this, 111, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // The QR text is the name and address joined by a comma, e.g. "EPS68," when no address is
        // saved; encoding runs on the io scheduler and the result lands on the main thread, while
        // any error is toasted and closes the screen.
        Observable.fromCallable { QRCodeEncoder.syncEncodeQRCode("$type,$addr", dip2px(512f), ContextCompat.getColor(ctx, R.color.black), logo()) }
                .subscribeOn(Schedulers.io())
                .withNext {
                    findViewById<ImageView>(R.id.qrcode).setImageBitmap(it)
                    findViewById<LinearLayout>(R.id.waiting).visibility = View.GONE
                }.error {
                    it.toastex()
                    finish()
                }.subscribeOnMain { addDisposable(it) }
        // For this name the server's EPS68 version is fetched and the recovery button is shown
        // when it arrives, with no version comparison.
        if (type == "DfuTarg") {
            UserApi.api.getVersion("EPS68")
                    .withNext {
                        newVersion = it
                        act.findViewById<TextView>(R.id.recovery).visibility = View.VISIBLE
                    }.subscribeOnMain { addDisposable(it) }
        }
    }

    private fun data() {
        // getString may return null; the == comparison below handles null and simply skips the
        // fetch.
        val device = PreferencesProviderUtils.getString(applicationContext, "def2", "device.name", "")
        if (device == "EPS68") {
            UserApi.api.getVersion("EPS68")
                    .withNext {
                        newVersion = it
                        checkVersion()
                    }.subscribeOnMain { addDisposable(it) }
        }
    }

    @RequestPermissionResult(requestCode = 110)
    private fun afterUpdatePermission() {
        // Sends whatever newVersion and batteryLevel hold at this moment.
        startActivityForResult<UpdateActivity>(114,
                "version" to newVersion,
                "battery" to batteryLevel
        )
    }

    @RequestPermissionResult(requestCode = 111)
    private fun afterRecoveryPermission() {
        // Recovery passes a fixed battery value of 100 instead of the watch's reported level.
        startActivityForResult<UpdateActivity>(114,
                "version" to newVersion,
                "battery" to 100
        )
    }

    /**
     * Hides both buttons when UpdateActivity returns; the update button can only reappear through
     * a later checkVersion call.
     */
    @ActivityResult(requestCode = 114)
    private fun afterUpdate() {
        act.findViewById<TextView>(R.id.recovery).visibility = View.GONE
        act.findViewById<TextView>(R.id.newVersion).visibility = View.GONE
    }

    private fun checkVersion() {
        if (curVersion == null || newVersion == null)
            return
        // Strictly greater: server 12 against watch 11 shows the button and saves true, while
        // equal versions hide it and save false.
        if (newVersion!!.wareVersion > curVersion!!) {
            act.findViewById<TextView>(R.id.newVersion).visibility = View.VISIBLE
            savePref("newVersion", true)
        } else {
            act.findViewById<TextView>(R.id.newVersion).visibility = View.GONE
            savePref("newVersion", false)
        }
    }

    /**
     * Scales the launcher icon to 64dp square, makes a white blank 10dp larger in each dimension
     * with 5dp rounded corners, and overlays the icon on it at offset 0,0.
     */
    private fun logo(): Bitmap {
        val rawlogo = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val logo = Drawables.resize(rawlogo, dip2px(64f), dip2px(64f))
        val blank = Drawables.createBlankBitmap(logo.width + dip2px(10f), logo.height + dip2px(10f), Color.WHITE)
        val rounded = Drawables.roundCornerBitmap(blank, dip2px(5f))
        return Drawables.overlay(rounded, logo, 0, 0)
    }

}
