/*
 * Lets the user find a band or a heart-rate belt over Bluetooth, or read its address from a QR
 * code, and then bind it as the current device. The search button or the placeholder tile opens a
 * type chooser that sets equipmentType. A Bluetooth-enabled check and a location permission
 * request follow, and they lead into search(), which clears the list and runs a 15-second LE scan.
 * The scan callbacks and the broadcast receiver insert matching devices just before the trailing
 * placeholder tile, and tapping a device calls save(). The QR path goes through camera permission
 * and ScannerActivity, then runs a 5-second LE scan for the decoded address. equipmentType and
 * bluetoothDevices are shared by every callback.
 */
package com.melvira.emphealth.ui

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Sketch.set_tv
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.recyclerview.RecyclerViewDivider
import com.melvira.emphealth.Application
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.event.DeviceChanged
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.util.ScreenUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.*
import com.yunsean.dynkotlins.ui.RecyclerAdapter
import io.reactivex.Observable
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_bind.*
import kotlinx.android.synthetic.main.griditem_device.view.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 绑定设备
 */
class BindActivity : BaseActivity() {

    /**
     * Chosen device kind: 0 means none, otherwise bandFlag (1) or beltFlag (2). Every scan
     * callback and the receiver accept a device name only when it fits this value, so with 0
     * nothing is ever added to the list.
     */
    var equipmentType = 0

    /**
     * Holds the watch service's interface once the binding in onCreate delivers it, and goes back
     * to null when the service disconnects.
     */
    private var watchService: IWatchService? = null
    /**
     * Converts the raw binder with Stub.asInterface. If that throws, the trace is printed and the
     * field keeps its previous value.
     */
    private val watchConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                watchService = IWatchService.Stub.asInterface(service)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        override fun onServiceDisconnected(className: ComponentName?) {
            watchService = null
        }
    }
    /**
     * Counterpart of watchService for the belt service, bound in onCreate and released in
     * onDestroy.
     */
    private var beltService: IRatebeltService? = null
    private val beltConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                beltService = IRatebeltService.Stub.asInterface(service)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        override fun onServiceDisconnected(className: ComponentName?) {
            beltService = null
        }
    }

    /**
     * bssid is the Bluetooth address of a found device. Placeholder tiles have an empty bssid and
     * the marker name "search" or "switch", which the row binder checks to pick their look and
     * click action.
     */
    data class BluetoothItem(val bssid: String, var name: String)

    /**
     * Backing list of the grid adapter. Its last entry is a placeholder tile, and every insertion
     * path removes that entry first and re-appends one afterwards, so the list must never be empty
     * when a scan result arrives.
     */
    val bluetoothDevices = mutableListOf<BluetoothItem>()
    lateinit var adapter: RecyclerAdapter<BluetoothItem>

    /**
     * Values stored in equipmentType; the receiver and the scan callbacks compare against them to
     * filter device names.
     */
    val bandFlag = 1
    val beltFlag = 2

    /**
     * Resolved on first use. It can be null on hardware without Bluetooth, which search() and
     * afterQrSearch test before scanning.
     */
    val bluetoothAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }


    /**
     * ui() runs before the receiver is registered because ScanReceiver calls
     * adapter.notifyDataSetChanged, and adapter is a lateinit set inside ui().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        setTitle("设备连接", true)

        ui()

        // The receiver hears classic discovery events: found devices, plus start and finish, which
        // toggle the search button.
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        registerReceiver(scanReceiver, filter)

        // Both services are bound with BIND_AUTO_CREATE, so each is created if it is not already
        // running; onDestroy unbinds both.
        ctx.bindService(Intent(ctx, WatchService::class.java), watchConnection, Context.BIND_AUTO_CREATE)
        ctx.bindService(Intent(ctx, RatebeltService::class.java), beltConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Stops the three scan callbacks whenever the screen leaves the foreground and re-enables the
     * search button, so a scan cut short here still leaves the button usable.
     */
    override fun onPause() {
        super.onPause()
        bluetoothAdapter?.stopLeScan(bluetoothLeScanCallback)
        bluetoothAdapter?.stopLeScan(qrScanCallback)
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(bluetoothScanCallback)
        search.text = "重新搜索"
        search.isEnabled = true
    }

    override fun onDestroy() {
        // Both services were bound in onCreate, so both are unbound whether or not their binder
        // was delivered.
        ctx.unbindService(watchConnection)
        ctx.unbindService(beltConnection)
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(scanReceiver)
        super.onDestroy()
    }

    /**
     * Wires the search and QR buttons, builds the two-column device grid, and seeds the list with
     * the "search" placeholder that the insertion logic depends on.
     */
    private fun ui() {
        search.setOnClickListener {
            createBottomDialog(R.layout.dialog_choice_equipment, null,
                    intArrayOf(R.id.cancel, R.id.band, R.id.belt), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()

                    // The chooser sets the kind the scan will accept. Cancel resets it to 0 and
                    // returns before any permission or Bluetooth prompt.
                    if (clickedView.id == R.id.band) {
                        equipmentType = bandFlag
                    } else if (clickedView.id == R.id.belt) {
                        equipmentType = beltFlag
                    } else if (clickedView.id == R.id.cancel) {
                        equipmentType = 0
                        return
                    }

                    // Request code 100 routes a granted location permission to search(), the
                    // method annotated with @RequestPermissionResult(requestCode = 100).
                    RequestPermissionResultDispatch.requestPermissions(this@BindActivity, 100, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

                    // With Bluetooth off, OK launches the system enable request under code 102,
                    // whose result also reaches search() through @ActivityResult(requestCode =
                    // 102). Cancel closes the whole activity.
                    if (!bluetoothAdapter.isEnabled) {
                        this@BindActivity.showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                                set_tv(contentView, R.id.title, "提示")
                                set_tv(contentView, R.id.content, "绑定设备需要打开蓝牙，是否立即打开？")
                                set_tv(contentView, R.id.cancel, "取消")
                                set_tv(contentView, R.id.ok, "确定")
                            }
                        }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                                dialog.dismiss()
                                if (clickedView.id == R.id.ok) startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 102)
                                else finish()
                            }
                        })
                    } else {
                        RequestPermissionResultDispatch.requestPermissions(this@BindActivity, 100, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                }
            }).show()
        }
        // Request code 101 routes a granted camera permission to scan(), which opens the QR
        // scanner.
        qrcode.setOnClickListener {
            RequestPermissionResultDispatch.requestPermissions(this, 101, Manifest.permission.CAMERA)
        }
        // Binds one grid cell. Placeholder tiles use icon2 with the add or switch image and show
        // an empty name and address. Real devices use icon: "EPS68" and "DfuTarg" get the watch
        // image, and any other name gets the heart belt image.
        adapter = RecyclerAdapter(R.layout.griditem_device, bluetoothDevices) { itemView, position, item ->
            if (item.name != "search" && item.name != "switch") {
                itemView.icon2.visibility = View.GONE
                itemView.icon.visibility = View.VISIBLE
                itemView.icon.imageResource =
                        if ("EPS68" == item.name || item.name == "DfuTarg") R.drawable.watch
                        else R.drawable.heartbelt
            } else {
                itemView.icon.visibility = View.GONE
                itemView.icon2.visibility = View.VISIBLE
                itemView.icon2.imageResource =
                        if ("search" == item.name) R.drawable.add_icon
                        else R.drawable.switch_icon
            }
            // Worked case: an item named "DfuTarg" shows the watch label as its type and "恢复模式"
            // instead of its name, marking a watch in recovery mode. "RecoveryPlusH1" falls
            // through to the belt label.
            itemView.type.text = if ("EPS68" == item.name || item.name == "DfuTarg") "智能手表"
                else if ("search" == item.name) "点击添加设备"
                else if ("switch" == item.name) "点击切换设备"
                else "心率带设备"

            itemView.name.text = if (item.name == "DfuTarg") "恢复模式"
                    else if (item.name == "search" || item.name == "switch") "" else "设备名称：${item.name}"
            itemView.bssid.text = if (item.name == "search" || item.name == "switch") "" else "地址：${item.bssid}"
            // A real device is bound straight away through save(). A placeholder opens the
            // chooser, which here also offers adding by QR code.
            itemView.setOnClickListener {
                if (item.name != "search" && item.name != "switch") {
                    save(item.name, item.bssid)
                } else {
                    createBottomDialog(R.layout.dialog_choice_equipment, null,
                            intArrayOf(R.id.cancel, R.id.band, R.id.belt, R.id.qrCodeAdd), object : OnDialogItemClickedListener {
                        override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                            dialog.dismiss()

                            // The band option searches immediately. The belt option first shows a
                            // guide dialog at 90% of the screen width, and only pressing OK there
                            // sets beltFlag and starts the search, so dismissing the guide any
                            // other way leaves equipmentType unchanged.
                            if (clickedView.id == R.id.band) {
                                equipmentType = bandFlag
                                requestSearch()
                            } else if (clickedView.id == R.id.belt) {
                                this@BindActivity.showDialog(R.layout.dialog_belt_guide, null, intArrayOf(R.id.ok), object : OnDialogItemClickedListener {
                                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                                        dialog.dismiss()
                                        if (clickedView.id == R.id.ok) {
                                            equipmentType = beltFlag
                                            requestSearch()
                                        }
                                    }
                                }, null, 0, (ScreenUtil.screenWidth * .9).toInt(), 0)
                            } else if (clickedView.id == R.id.qrCodeAdd) {
                                // Same camera permission path as the QR button, ending in scan().
                                RequestPermissionResultDispatch.requestPermissions(this@BindActivity, 101, Manifest.permission.CAMERA)
                            } else if (clickedView.id == R.id.cancel) {
                                equipmentType = 0
                            }
                        }
                    }).show()
                }
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = GridLayoutManager(ctx, 2)
        // Divider of 5 dip converted to pixels, in a light grey given as an ARGB literal.
        recyclerView.addItemDecoration(RecyclerViewDivider().setColor(0xFFF2F2F2.toInt()).setSize(dip2px(5f)))

        // Initial placeholder; without it the first found device would make removeAt run on an
        // empty list.
        bluetoothDevices.add(BluetoothItem("", "search"))
    }

    /**
     * Lazy, so the inner receiver instance is created on its first use, at registerReceiver in
     * onCreate.
     */
    private val scanReceiver: BroadcastReceiver by lazy { ScanReceiver() }
    private inner class ScanReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals(BluetoothDevice.ACTION_FOUND, true)) {
                val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                if (device != null) {
                    logis(device.address + " -> " + device.name)
                    // Accepted names per kind: "RecoveryPlusH1" only for belts, "EPS68" and
                    // "DfuTarg" only for bands.
                    if ((device.name == "RecoveryPlusH1" && equipmentType == beltFlag) ||
                            (device.name == "EPS68" && equipmentType == bandFlag) ||
                            (device.name == "DfuTarg" && equipmentType == bandFlag)) {
                        // The last list entry is the placeholder tile; it is re-appended after the new device
                        if (bluetoothDevices.find { device.address == it.bssid } == null) {
                            // Example: with [A, switch] and a new device B, removing the last
                            // entry gives [A], then the two adds give [A, B, switch]. The address
                            // check above keeps a device that is reported again from being added
                            // twice.
                            bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                            bluetoothDevices.add(BluetoothItem(device.address, device.name))
                            bluetoothDevices.add(BluetoothItem("", "switch"))
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, true)) {
                // Discovery start and finish only toggle the button label and its enabled state;
                // the list is left as it is.
                search.text = "重新搜索"
                search.isEnabled = true
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED, true)) {
                search.text = "搜索中..."
                search.isEnabled = false
            }
        }
    }

    /**
     * LE callback started by search(). It keeps the same name filter, duplicate check by address
     * and placeholder swap as ScanReceiver.
     */
    private val bluetoothLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        when {
            device.name == "DfuTarg" && equipmentType == bandFlag -> {
                if (bluetoothDevices.find { device.address == it.bssid } == null) {
                    bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                    bluetoothDevices.add(BluetoothItem(device.address, device.name))
                    bluetoothDevices.add(BluetoothItem("", "switch"))
                    adapter.notifyDataSetChanged()
                }
            }
            device.name == "EPS68" && equipmentType == bandFlag -> {
                if (bluetoothDevices.find { device.address == it.bssid } == null) {
                    bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                    bluetoothDevices.add(BluetoothItem(device.address, device.name))
                    bluetoothDevices.add(BluetoothItem("", "switch"))
                    adapter.notifyDataSetChanged()
                }
            }
            device.name == "RecoveryPlusH1" && equipmentType == beltFlag -> {
                if (bluetoothDevices.find { device.address == it.bssid } == null) {
                    bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                    bluetoothDevices.add(BluetoothItem(device.address, device.name))
                    bluetoothDevices.add(BluetoothItem("", "switch"))
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Callback for the newer scanner API, stopped in onPause. Single results and batch results go
     * through the same name filter and duplicate check.
     */
    private val bluetoothScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.device?.let { device ->
                when {
                    device.name == "DfuTarg" && equipmentType == bandFlag -> {
                        if (bluetoothDevices.find { device.address == it.bssid } == null) {
                            bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                            bluetoothDevices.add(BluetoothItem(device.address, device.name))
                            bluetoothDevices.add(BluetoothItem("", "swtich"))
                            adapter.notifyDataSetChanged()
                        }
                    }
                    device.name == "EPS68" && equipmentType == bandFlag -> {
                        if (bluetoothDevices.find { device.address == it.bssid } == null) {
                            bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                            bluetoothDevices.add(BluetoothItem(device.address, device.name))
                            bluetoothDevices.add(BluetoothItem("", "swtich"))
                            adapter.notifyDataSetChanged()
                        }
                    }
                    device.name == "RecoveryPlusH1" && equipmentType == beltFlag -> {
                        if (bluetoothDevices.find { device.address == it.bssid } == null) {
                            bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                            bluetoothDevices.add(BluetoothItem(device.address, device.name))
                            bluetoothDevices.add(BluetoothItem("", "swtich"))
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
        // Handles batched results in one pass. For each result it checks the combined name and
        // kind condition and then runs the same placeholder swap as above.
        override fun onBatchScanResults(results: List<ScanResult>?) {
            super.onBatchScanResults(results)
            results?.forEach { r ->
                when {
                    (r.device.name == "RecoveryPlusH1" && equipmentType == beltFlag) ||
                            (r.device.name == "EPS68" && equipmentType == bandFlag) ||
                            (r.device.name == "DfuTarg" && equipmentType == bandFlag) -> {
                        if (bluetoothDevices.find { r.device.address == it.bssid } == null) {
                            bluetoothDevices.removeAt(bluetoothDevices.size - 1)
                            bluetoothDevices.add(BluetoothItem(r.device.address, r.device.name))
                            bluetoothDevices.add(BluetoothItem("", "switch"))
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
        // On a failed scan only the button is restored, so the user can search again.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            search.text = "重新搜索"
            search.isEnabled = true
        }
    }

    /**
     * Same gate as the search button: ask to enable Bluetooth (code 102) or request location (code
     * 100). Either route ends in search().
     */
    fun requestSearch() {
        if (!bluetoothAdapter.isEnabled) {
            showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    set_tv(contentView, R.id.title, "提示")
                    set_tv(contentView, R.id.content, "绑定设备需要打开蓝牙，是否立即打开？")
                    set_tv(contentView, R.id.cancel, "取消")
                    set_tv(contentView, R.id.ok, "确定")
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    if (clickedView.id == R.id.ok) startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 102)
                    else finish()
                }
            })
        } else {
            RequestPermissionResultDispatch.requestPermissions(this, 100, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    /**
     * Address read from the QR code, stored in upper case by afterQr and compared with
     * device.address in qrScanCallback.
     */
    private var afterQrBssid = ""
    /**
     * Wait dialog and timeout timer of the QR scan; qrScanCallback cancels and dismisses both when
     * the device is found.
     */
    private var afterQrWait: Dialog? = null
    private var afterQrTimer: Timer? = null
    /**
     * Validates LE support and Bluetooth state, showing an error and stopping at the first failed
     * check.
     */
    private fun afterQrSearch() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showError("当前手机不支持低功耗蓝牙功能！")
            return
        }
        val bluetoothAdapter = this.bluetoothAdapter
        if (bluetoothAdapter == null) {
            showError("请先从系统设置中打开蓝牙开关！")
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            showError("请先从系统设置中打开蓝牙开关")
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            searchQrDevice()
        } else {
            // Request code 106 routes the granted location permission to afterQrPermission, which
            // starts the QR scan.
            RequestPermissionResultDispatch.requestPermissions(this, 106, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
    @RequestPermissionResult(requestCode = 106)
    private fun afterQrPermission() {
        searchQrDevice()
    }
    /**
     * Stops the list scan and any earlier QR scan first, so only qrScanCallback receives results
     * during this search. The wait dialog can be cancelled by back or by touching outside it.
     */
    private fun searchQrDevice() {
        bluetoothAdapter.stopLeScan(bluetoothLeScanCallback)
        bluetoothAdapter.stopLeScan(qrScanCallback)
        afterQrWait = Dialogs.showWait(ctx, R.layout.dialog_wait2, R.style.WaitStyle).apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
        // startLeScan returns false when the scan cannot be started; then only a toast is shown
        // and no timer is set.
        if (!bluetoothAdapter.startLeScan(qrScanCallback)) {
            toastex("启动蓝牙扫描失败！")
        } else {
            // TimerTask runs on the Timer's own thread, so the UI work is posted with
            // runOnUiThread. After 5000 ms the wait dialog closes, the failure toast shows and the
            // QR scan stops. Finding the device cancels it.
            afterQrTimer = Timer()
            afterQrTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        try {
                            afterQrWait?.dismiss()
                            toastex("添加失败，请确定设备已开机并在附近")
                        } catch (e: Exception) {
                        }
                        bluetoothAdapter.stopLeScan(qrScanCallback)
                    }
                }
            }, 5000)
        }
    }

    // Picks the device whose address was read from the scanned QR code; its first advertisement
    // ends the scan, so the later ones start nothing more
    val qrScanCallback = object : BluetoothAdapter.LeScanCallback { override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
        // The first advertisement from the matching address stops the scan, cancels the 5-second
        // timeout and closes the wait dialog before binding.
        if (device.address == afterQrBssid) {
            bluetoothAdapter.stopLeScan(this)
            afterQrTimer?.cancel()
            afterQrWait?.dismiss()
            // Watch names are bound at once as a band. Any other name is treated as a belt and is
            // bound only after OK on the belt guide.
            if (device.name == "EPS68" || device.name == "DfuTarg") {
                equipmentType = bandFlag
                save(device.name, device.address)
            } else {
                showDialog(R.layout.dialog_belt_guide, null, intArrayOf(R.id.ok), object : OnDialogItemClickedListener {
                    override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                        dialog.dismiss()
                        if (clickedView.id == R.id.ok) {
                            equipmentType = beltFlag
                            save(device.name, device.address)
                        }
                    }
                }, null, 0, (ScreenUtil.screenWidth * .9).toInt(), 0)
            }
        }
    } }

    /**
     * Reached by a granted location permission (code 100), by the Bluetooth enable result (code
     * 102), and through afterUpdate. Request code 100 is shared with afterQr, but that one is
     * dispatched as an activity result, not as a permission result.
     */
    @RequestPermissionResult(requestCode = 100)
    @ActivityResult(requestCode = 102)
    private fun search() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showError("当前手机不支持低功耗蓝牙功能！")
            return
        }
        val bluetoothAdapter = this.bluetoothAdapter
        if (bluetoothAdapter == null) {
            showError("请先从系统设置中打开蓝牙开关！")
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            showError("请先从系统设置中打开蓝牙开关")
            return
        }
        // Resets the list to the single "search" placeholder, so results from an earlier search
        // are dropped and the last-entry rule still holds.
        bluetoothDevices.clear()
        bluetoothDevices.add(BluetoothItem("", "search"))
        adapter.notifyDataSetChanged()
        bluetoothAdapter?.stopLeScan(bluetoothLeScanCallback)
        bluetoothAdapter?.stopLeScan(qrScanCallback)
        if (!bluetoothAdapter.startLeScan(bluetoothLeScanCallback)) {
            toastex("启动蓝牙扫描失败！")
        } else {
            val dialog = Dialogs.showWait(ctx, R.layout.dialog_wait, R.style.WaitStyle).apply {
                setCancelable(true)
                setCanceledOnTouchOutside(true)
            }
            // Closes the wait dialog after 15000 ms, the same span as the Rx timer below.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    dialog.dismiss()
                }
            }, 15000)
            search.text = "搜索中..."
            search.isEnabled = false
            // The earlier Rx work is cancelled before the new 15-second timer is added through
            // addDisposable.
            cancelDisposable()
            // After 15 seconds the button is re-enabled and the LE scan stops; devices found so
            // far stay in the grid.
            withNext(Observable.timer(15, TimeUnit.SECONDS)) {
                search.text = "重新搜索"
                search.isEnabled = true
                bluetoothAdapter?.stopLeScan(bluetoothLeScanCallback)
            }.subscribeOnMain { addDisposable(it) }
        }
    }

    /**
     * Runs after the camera permission (code 101). With Bluetooth off it asks to enable it under
     * code 104, which leads to scanAfterBluetoothOn. Otherwise it opens ScannerActivity under code
     * 100, whose result reaches afterQr.
     */
    @RequestPermissionResult(requestCode = 101)
    private fun scan() {
        if (!bluetoothAdapter.isEnabled) {
            showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    set_tv(contentView, R.id.title, "提示")
                    set_tv(contentView, R.id.content, "绑定设备需要打开蓝牙，是否立即打开？")
                    set_tv(contentView, R.id.cancel, "取消")
                    set_tv(contentView, R.id.ok, "确定")
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    if (clickedView.id == R.id.ok) startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 104)
                    else finish()
                }
            })
        } else {
            startActivityForResult(Intent(ctx, ScannerActivity::class.java), 100)
        }
    }
    @ActivityResult(requestCode = 104)
    private fun scanAfterBluetoothOn() {
        startActivityForResult(Intent(ctx, ScannerActivity::class.java), 100)
    }
    /**
     * The scanner must return both "name" and "bssid". If either is missing the result is ignored.
     * The name is only checked for presence, and the address is upper-cased before the search.
     */
    @ActivityResult(requestCode = 100)
    private fun afterQr(data: Intent) {
        if (data.getStringExtra("name") == null) return
        if (data.getStringExtra("bssid") == null) return
        afterQrBssid = data.getStringExtra("bssid")!!.toUpperCase()
        afterQrSearch()
    }

    /**
     * "DfuTarg" devices are diverted to the recovery flow instead of being stored. If setupService
     * fails, an error is shown and nothing is written.
     */
    fun save(name: String, bssid: String) {
        if (name == "DfuTarg") {
            recovery(name, bssid)
            return
        }
        if (!Application.application.setupService(name, bssid)) { showError("保存设备信息错误！"); return }
        // The device is stored twice: in the shared "def2" provider, and under keys suffixed with
        // the user's mobile value, so that a user whose mobile value is X gets "device.name_X" and
        // "device.bssid_X".
        val tel = readPref("user.mobile")
        PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", name)
        PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", bssid)
        savePref("device.name_" + tel, name)
        savePref("device.bssid_" + tel, bssid)
        // Opens the device screen, posts DeviceChanged on the bus for other listeners, and then
        // closes this screen.
        startActivity(Intent(ctx, DeviceActivity::class.java))
        RxBus2.getDefault().post(DeviceChanged())
        finish()
    }

    /**
     * Asks whether to update a watch found in recovery mode. Cancel closes the activity, and OK
     * fetches version data and starts the update.
     */
    private fun recovery(name: String, bssid: String) {
        ctx.showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                set_tv(contentView, R.id.title, "设备恢复")
                set_tv(contentView, R.id.content, "当前设备处于恢复模式，需要重新升级后才能正常使用，现在是否升级？")
                set_tv(contentView, R.id.cancel, "取消")
                set_tv(contentView, R.id.ok, "确定")
            }
        }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.cancel) {
                    finish()
                } else {
                    prepareUpdate(name, bssid)
                }
            }
        })
    }

    /**
     * Queries version data for the "EPS68" model. On success it starts UpdateActivity under code
     * 114 with the address, a recovery flag and the returned version. On error it closes the wait
     * dialog and shows the error as a toast.
     */
    private fun prepareUpdate(name: String, bssid: String) {
        val waiting = Dialogs.showWait(ctx, "查询版本信息...")
        withNext(UserApi.api.getVersion("EPS68")) {
            waiting.dismiss()
            AnkoInternals.internalStartActivityForResult(this, UpdateActivity::class.java, 114,
                    arrayOf("bssid" to bssid, "recovery" to true, "version" to it))
        }.error {
            waiting.dismiss()
            toastex(it)
        }.subscribeOnMain { addDisposable(it) }
    }

    /**
     * When UpdateActivity returns under code 114, location permission is requested again under
     * code 100, which leads back to search() for a fresh scan.
     */
    @ActivityResult(requestCode = 114)
    private fun afterUpdate() {
        RequestPermissionResultDispatch.requestPermissions(this, 100, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

}
