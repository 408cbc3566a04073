/*
 * Downloads a firmware file and writes it to a Bluetooth device with the Nordic DFU library,
 * showing progress on one screen. onCreate reads the device address, version info and recovery
 * flag from the intent, and the start button calls download(). download() streams the file into
 * the cache and passes its path to ota(), which configures and starts DfuService and registers a
 * progress listener. The listener's callbacks update the progress views and reset isUpdating,
 * which blocks the back key while flashing. After success, reconnect() rebinds the app to the
 * saved device.
 */
package com.melvira.emphealth.ui

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Sketch
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.DownloadApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.event.DeviceChanged
import com.melvira.emphealth.model.VersionResult
import com.melvira.emphealth.service.DfuService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.showDialog
import com.yunsean.dynkotlins.extensions.toastex
import com.yunsean.dynkotlins.extensions.withNext
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_device_update.*
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask

class UpdateActivity : BaseActivity() {
    private lateinit var versionInfo: VersionResult
    private lateinit var bssid: String
    /**
     * When true, a successful update asks the user to scan and bind again instead of closing at
     * once.
     */
    private var recovery: Boolean = false
    private var batteryLevel: Int = 0
    /**
     * True only from the moment ota() starts until the listener reports completion, abort or
     * error; onBackPressed reads it.
     */
    private var isUpdating: Boolean = false
    /**
     * Kept so onDestroy can unregister the most recent listener that ota() registered.
     */
    private var dfuListener: DfuProgressListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_update)
        setTitle("系统升级", true)
        recovery = this.intent.getBooleanExtra("recovery", false)
        var bssid = this.intent.getStringExtra("bssid")
        // With no "bssid" extra, the address saved under "device.bssid" in the "def2" store is
        // used instead.
        if (null == bssid) bssid = PreferencesProviderUtils.getString(applicationContext, "def2", "device.bssid", "")
        if (null == bssid) { finish(); return }
        this.bssid = bssid
        // A missing "version" extra closes the screen, because the download URL and message come
        // from it.
        versionInfo = this.intent.getParcelableExtra<VersionResult>("version")?:let { finish(); return }
        batteryLevel = this.intent.getIntExtra("battery", 50)
        ui()
    }
    private fun ui() {
        // The scale is 0 to 100, so the download and DFU percent values can be set directly.
        act.progressView.maxProgress = 100
        act.progressView.progress = 0
        act.progress.text = "0%"
        act.info.text = versionInfo.wareMsg
        // Disabling the button stops a second download from starting while one is running; the
        // error and abort paths enable it again.
        act.start.setOnClickListener {
            act.progress.text = "下载中(0%)..."
            act.progressView.progress = 0
            act.start.isEnabled = false
            act.start.text = "正在升级..."
            download()
        }
    }
    override fun onDestroy() {
        // The library holds the listener, and through it this screen, until it is unregistered.
        dfuListener?.let { DfuServiceListenerHelper.unregisterProgressListener(this, it) }
        super.onDestroy()
    }
    override fun onBackPressed() {
        // While flashing, back only shows a warning, and its single button just dismisses the
        // dialog, so the screen stays open.
        if (isUpdating) ctx.showDialog(R.layout.dialog_message, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                Sketch.set_tv(contentView, R.id.title, "正在升级")
                Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "正在升级设备，退出页面将导致设备无法正常使用！")
                Sketch.set_tv(contentView, R.id.ok, "关闭")
            }
        }, intArrayOf(R.id.ok), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
            }
        })
        else super.onBackPressed()
    }
    private fun download() {
        // The progress callback may not run on the main thread, so the views are updated through
        // runOnUiThread.
        DownloadApi.api({current, total, percent ->
            runOnUiThread {
                act.progress.text = "下载中($percent%)..."
                act.progressView.progress = percent
            }
        })
                .download(versionInfo.wareUrl)
                .flatMap {
                    // Each attempt uses the same cache path and overwrites the file from the
                    // previous one.
                    val filepath = ctx.cacheDir.absolutePath + "/ota.bin"
                    FileOutputStream(filepath).use { out -> out.apply {
                        val bytes = ByteArray(1024)
                        it.byteStream().use { input -> input.apply {
                            // The file is copied in 1 KB chunks: a 2500-byte body is written as
                            // 1024, 1024 and 452 bytes, then read returns -1 and the loop stops.
                            var length = read(bytes)
                            while (length > 0) {
                                write(bytes, 0, length)
                                length = read(bytes)
                            }
                        } }
                    } }
                    // Only the path goes to the next stage, which needs just the file's location.
                    return@flatMap Observable.just<String>(filepath)
                }
                .withNext {
                    act.progress.text = "升级中(0%)..."
                    act.progressView.progress = 0
                    act.start.isEnabled = false
                    act.start.text = "正在升级..."
                    ota(it)
                }
                .error {
                    it.toastex()
                    act.progress.text = "0%"
                    act.progressView.progress = 0
                    act.start.isEnabled = true
                    act.start.text = "开始升级"
                }
                .subscribeOnMain {
                    addDisposable(it)
                }
    }
    /**
     * Built again on each ota() call, including the retry from the error dialog.
     */
    private lateinit var dfuServiceInitiator: DfuServiceInitiator
    fun ota(filepath: String) {
        // The target is the device address. The bond is not kept, and packet receipt notifications
        // are asked for every 10 packets.
        dfuServiceInitiator = DfuServiceInitiator(bssid)
                .setDeviceName("EPS68")
                .setKeepBond(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
        // From Android O a foreground service notification needs a channel, so the library's DFU
        // channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }
        // Lets the library switch a device running the application firmware into its bootloader
        // without a button press, using Secure DFU.
        dfuServiceInitiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
        dfuServiceInitiator.setZip(filepath)

        // Set before the service starts, so the back key is blocked for the whole transfer.
        isUpdating = true
        // The listener is registered before start(), so events from the start of the process are
        // received.
        DfuServiceListenerHelper.registerProgressListener(this@UpdateActivity, object: DfuProgressListener {
            override fun onDeviceConnecting(deviceAddress: String) {
            }

            override fun onDeviceDisconnecting(deviceAddress: String) {
            }

            override fun onDeviceDisconnected(deviceAddress: String) {
            }

            override fun onDfuProcessStarting(deviceAddress: String) {
            }

            override fun onDfuProcessStarted(deviceAddress: String) {
            }

            override fun onEnablingDfuMode(deviceAddress: String) {
            }

            override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
                runOnUiThread {
                    act.progress.text = "升级中(${percent}%)..."
                    act.progressView.progress = percent
                }
            }

            override fun onFirmwareValidating(deviceAddress: String) {
            }

            override fun onDeviceConnected(deviceAddress: String) {
            }

            // isUpdating is cleared first so back works again once a dialog closes or the screen
            // finishes.
            override fun onDfuCompleted(deviceAddress: String) {
                isUpdating = false
                if (recovery) {
                    ctx.showDialog(R.layout.dialog_message, object : OnSettingDialogListener {
                        override fun onSettingDialog(dialog: Dialog, contentView: View) {
                            // reconnect() runs when the dialog is built, before the user presses
                            // OK; OK only sets the result and closes.
                            reconnect()
                            Sketch.set_tv(contentView, R.id.title, "升级成功")
                            Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "设备从恢复模式升级成功，请重新扫描设备并绑定！")
                            Sketch.set_tv(contentView, R.id.ok, "确定")
                        }
                    }, intArrayOf(R.id.ok), object : OnDialogItemClickedListener {
                        override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                            dialog.dismiss()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })
                } else {
                    reconnect()
                    showInfo("升级成功！")
                    // Only the normal path clears the "newVersion" flag before returning
                    // RESULT_OK.
                    this@UpdateActivity.savePref("newVersion", false)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            // After an abort the button is enabled again; pressing it downloads the file from the
            // start.
            override fun onDfuAborted(deviceAddress: String) {
                isUpdating = false
                act.progress.text = "0%"
                act.progressView.progress = 0
                act.start.isEnabled = true
                act.start.text = "开始升级"
            }

            override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
                isUpdating = false
                ctx.showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                    override fun onSettingDialog(dialog: Dialog, contentView: View) {
                        Sketch.set_tv(contentView, R.id.title, "升级失败")
                        Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "升级设备失败：" + message)
                        Sketch.set_tv(contentView, R.id.cancel, "关闭")
                        Sketch.set_tv(contentView, R.id.ok, "重新升级")
                    }
                }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                        dialog.dismiss()
                        if (clickedView.id == R.id.ok) {
                            // A retry flashes the file that was already downloaded and registers a
                            // new listener, which replaces the one held in dfuListener.
                            ota(filepath)
                        }
                    }
                })
            }
        }.also { dfuListener = it })
        // start() launches DfuService; from here on, progress comes only through the listener
        // callbacks.
        dfuServiceInitiator.start(this@UpdateActivity, DfuService::class.java)
    }
    fun reconnect() {
        // Name and address are read before they are cleared below, so the delayed task can restore
        // them.
        val name: String = PreferencesProviderUtils.getString(applicationContext, "def2", "device.name", "") ?: ""
        val bssid: String = PreferencesProviderUtils.getString(applicationContext, "def2", "device.bssid", "") ?: ""
        // Reset the service first, then bind the saved device again after a short delay
        if (Application.application.setupService("", "")) {
            PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", "")
            PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", "")
            RxBus2.getDefault().post(DeviceChanged())
            // The Timer task runs on a background thread 2000 ms later, so setupService and the
            // preference writes run off the main thread.
            Timer().schedule(object: TimerTask() {
                override fun run() {
                    // When the saved name is "DfuTarg", no rebind is attempted and the cleared
                    // preferences stay empty.
                    if ("DfuTarg" != name) {
                        if (Application.application.setupService(name, bssid)) {
                            // The device is also saved under keys with the user's mobile added,
                            // such as "device.name_" plus that number, next to the shared "def2"
                            // entries.
                            val mobile = this@UpdateActivity.readPref("user.mobile")
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", name)
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", bssid)
                            this@UpdateActivity.savePref("device.name_${mobile}", name)
                            this@UpdateActivity.savePref("device.bssid_${mobile}", bssid)
                            RxBus2.getDefault().post(DeviceChanged())
                        }
                    }
                }
            }, 2000)
        }
    }
}
