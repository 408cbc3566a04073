/*
 * Connects to a Bluetooth LE watch by address, keeps the link alive, and turns the watch's packets
 * into typed callbacks. The flow is connect() → scan → connectDevice() → GATT callbacks (service
 * discovery, then MTU request, then notification setup), after which queued commands are sent.
 * Commands are framed as 0xAA 0x68, 0x00, a length byte, a command byte, a payload and an XOR
 * checksum. Replies on the notify characteristic are reassembled and dispatched by command byte;
 * raw ECG/PPG streams and PPG history arrive on their own characteristics. Only one command is in
 * flight at a time: allowCommand is cleared by each successful write and set again by each
 * notify-characteristic packet.
 */
package com.melvira.emphealth.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.logis
import com.yunsean.dynkotlins.extensions.loges
import com.yunsean.dynkotlins.extensions.withNext
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.experimental.xor

/**
 * Both callbacks are optional; with neither, the helper still connects and parses but reports
 * nothing.
 */
class BleWatchHelper(
        private val context: Context,
        private val bleCallback: BleCallback? = null,
        private val dataCallback: WatchCallback? = null
) {

    /**
     * Connection-state listener; onFailed is called on unsupported hardware, on a dropped link, on
     * a 60 s timeout, and when the device lacks the expected service.
     */
    interface BleCallback {
        fun onConnecting()
        fun onFailed(message: String)
        fun onConnected()
    }

    /**
     * Every method has an empty default, so a receiver overrides only the data it needs.
     */
    abstract class WatchCallback {
        open fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {}
        open fun onPpg(ppg: Int, dbp: Int, sbp: Int) {}
        open fun onEcg(hr: Int) {}
        open fun onStep(steps: Int, distance: Int, calorie: Int) {}
        open fun onGps(longitude: Float, latitude: Float, altitude: Float, pressure: Float) {}
        open fun onSpo2(spo2: Int) {}
        open fun onStepHistory(datas: List<ByteArray>) {}
        open fun onPpgHistory(datas: List<ByteArray>) {}
        open fun onRawData(data: ByteArray) {}
        open fun onPpgRawData(data: IntArray) {}
        open fun onEcgRawData(data: IntArray) {}
    }

    /**
     * address is the device currently being connected or connected to; scanAddress is the target
     * the scan callback waits for.
     */
    private var address: String? = null
    private var scanAddress: String? = null
    /***
     * ble 连接蓝牙扫描回调
     * device  扫描得到的蓝牙
     * rssi
     * scanRecord 扫描蓝牙广播数据
     */
    private val bluetoothLeScanCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        if (device.address == scanAddress) {
            // Connecting from the scan callback relies on connectDevice's own status guard to
            // ignore repeated scan hits while a connection is in progress.
            scanAddress?.let { connectDevice(it) }
            Log.e("0506", "")
        }
    }
    /**
     * Resolved on first use, so building the helper does not touch the adapter.
     */
    internal val bluetoothAdapter: BluetoothAdapter by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }
    private var bluetoothGatt: BluetoothGatt? = null
    private var connectDisposable: Disposable? = null
    private var rescanDisposable: Disposable? = null
    /**
     * Set by disconnect() to stop both the periodic rescan and the rescan after a dropped link;
     * cleared only when a connection completes.
     */
    private var manualDisconnect: Boolean = false
    private var connectStatus = ConnectStatus.Disconnected
    /**
     * FIFO of framed commands; the head stays queued until write() succeeds, so a failed write is
     * retried on the next send().
     */
    private val commandQueue = LinkedBlockingQueue<ByteArray?>()
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private var ecgCharacteristic: BluetoothGattCharacteristic? = null
    private var ppgHistoryCharacteristic: BluetoothGattCharacteristic? = null
    private var ppgCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Sized 0xFF + 4 = 259, the largest package a one-byte length field allows (4 header bytes
     * plus up to 255).
     */
    private val cache = ByteArray(0xFF + 4)
    /**
     * Bytes of the current package already in cache; this field is on the helper, while
     * packageSize lives on each new GATT callback object.
     */
    private var offset = 0
    /**
     * Guards against overlapping history reads; ppgHistory() returns early while ppgRawReading is
     * set.
     */
    private var stepRawReading = false
    private var ppgRawReading = false
    private val stepRawDatas: MutableList<ByteArray> = mutableListOf()
    private val ppgRawDatas: MutableList<ByteArray> = mutableListOf()

    /**
     * Stopping first keeps a second startLeScan with the same callback from running alongside the
     * old scan; each scan is stopped after 5 s by a Timer.
     */
    private fun startScan() {
        Log.e("0506", "")
        bluetoothAdapter.stopLeScan(bluetoothLeScanCallback)
        if(bluetoothAdapter.startLeScan(bluetoothLeScanCallback) == false){
            Log.e("0506", "")
        }else{
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    bluetoothAdapter.stopLeScan(bluetoothLeScanCallback)
                }
            }, 5000)
        }
        // Built only while rescanDisposable is null: 30 ticks, the first after 6 s, then every 20
        // s, each rescanning for 5 s unless connected or manually disconnected.
        if(rescanDisposable == null){
            rescanDisposable = Observable.intervalRange(0, 30, 6, 20, TimeUnit.SECONDS)
                    .doOnNext {
                        Log.e("0506", "into rescanDisposable！")
                        if (connectStatus != ConnectStatus.Connected && manualDisconnect == false) {
                            if(bluetoothAdapter.startLeScan(bluetoothLeScanCallback) == false){
                                Log.e("0506", "")
                            }else{
                                Timer().schedule(object : TimerTask() {
                                    override fun run() {
                                        bluetoothAdapter.stopLeScan(bluetoothLeScanCallback)
                                    }
                                }, 5000)
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * Entry point: records the target and scans; the actual connection starts when the scan sees
     * that address.
     */
    fun connect(address: String) {
        scanAddress = address
        startScan()
    }

    /**
     * Checks BLE support and adapter state, then opens GATT with a fresh callback and arms a 60 s
     * timeout that resets and retries via connect().
     */
    fun connectDevice(address: String) {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleCallback?.onFailed("设备不支持蓝牙")
            return
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (null == adapter) {
            bleCallback?.onFailed("")
            return
        }
        if (!adapter.isEnabled) {
            bleCallback?.onFailed("")
            return
        }
        // Repeat requests for the already connected device are answered at once without
        // reconnecting.
        if (this.address == address && connectStatus == ConnectStatus.Connected) {
            bleCallback?.onConnected()
            return
        }
        // A request made while Connecting (or Connected to another address) is dropped without any
        // callback.
        if (connectStatus != ConnectStatus.Disconnected) return //未完成上一次操作 拒绝请求
        this.address = address
        val remoteDevice = adapter.getRemoteDevice(address)
        Log.i("", "device:[${remoteDevice.name}]    [${remoteDevice.address}]     [${remoteDevice.type}]")
        connectStatus = ConnectStatus.Connecting
        // Clearing the queue and blocking sends means commands from a previous link never reach
        // the new one; sending reopens only when the descriptor chain ends.
        ecgCharacteristic = null
        commandQueue.clear()
        allowCommand = false
        connectDisposable?.dispose()
        Log.i("", "connectGatt($address)")
        onInfo("${address}]...")
        // The previous GATT is disconnected now and closed 5 s later, so it cannot keep the new
        // connection from opening.
        delayForceClose(bluetoothGatt)
        this.bleCallback?.onConnecting()
        bluetoothGatt = remoteDevice.connectGatt(context, false, object : BluetoothGattCallback() {
            private var packageSize = 0
            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                gatt?:return
                Log.i("", "watch.onConnectionStateChange(${gatt} $status, $newState)")
                // Anything other than a successful STATE_CONNECTED, including a disconnect from a
                // live link, lands in the else branch.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    onInfo("正在查找服务[${address}]...")
                    Log.i("", "正在查找服务[${address}]...)")
                    gatt.discoverServices()
                } else {
                    // Only the callback for the current address resets shared state and rescans;
                    // callbacks from an older GATT just close it.
                    if (address == this@BleWatchHelper.address) {
                        gatt.disconnect()
                        gatt.close()
                        connectStatus = ConnectStatus.Disconnected
                        Log.e("0506", "")
                        if(manualDisconnect == false){
                            startScan()
                        }
                        Log.i("", "")
                        this@BleWatchHelper.bleCallback?.onFailed("")
                        connectDisposable?.dispose()
                        if (connectStatus == ConnectStatus.Connecting) {
                            onInfo("${address}]...")
                        }
                        txCharacteristic = null
                        ecgCharacteristic = null
                    } else {
                        gatt.disconnect()
                        gatt.close()
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                super.onServicesDiscovered(gatt, status)
                Log.i("", "onServicesDiscovered($status)")
                gatt ?: return
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // MTU 220 is requested before any notification setup; the setup continues in
                    // onMtuChanged.
                    if (!gatt.requestMtu(220)) loges("requestMtu() failed")
                } else return
            }

            override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
                super.onMtuChanged(gatt, mtu, status)
                gatt ?: return
                // watchDeviceDiscovered returns null on success and a message string on failure,
                // so also{} is the failure path and run{} the success path; status is not checked
                // here.
                watchDeviceDiscovered(gatt)?.also {
                    onInfo("不支持的设备")
                    Log.i("", "不支持的设备")
                    connectDisposable?.dispose()
                    connectStatus = ConnectStatus.Disconnected
                    this@BleWatchHelper.bleCallback?.onFailed(it)
                    this@BleWatchHelper.address = null
                    gatt.disconnect()
                } ?: run {
                    // These five commands only enter the queue here, because allowCommand is still
                    // false; they go out one by one after the descriptor chain calls initOver().
                    setTime()
                    launchEcg()
                    readLocation()
                    version()
                    readStep()
                    onInfo("设备连接成功")
                    Log.i("", "设备连接成功")
                    connectDisposable?.dispose()
                    connectStatus = ConnectStatus.Connected
                    this@BleWatchHelper.bleCallback?.onConnected()
                    this@BleWatchHelper.manualDisconnect = false
                }
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                super.onCharacteristicRead(gatt, characteristic, status)
                logis("onCharacteristicRead(${characteristic?.uuid})")
            }

            // 依次为各特征打开通知，全部完成后允许发送命令
            override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
                super.onDescriptorWrite(gatt, descriptor, status)
                descriptor ?: return
                gatt ?: return
                // Picks the next characteristic to enable after the one just written, in the order
                // notify → ECG → PPG → PPG history, skipping absent ones; e.g. with no ECG and no
                // PPG, after notify comes history, and after history comes initOver().
                val ch: BluetoothGattCharacteristic? = when (descriptor.characteristic.uuid) {
                    UUID_NOTIFY -> when {
                        ecgCharacteristic != null -> ecgCharacteristic
                        ppgCharacteristic != null -> ppgCharacteristic
                        else -> ppgHistoryCharacteristic
                    }
                    UUID_ECG -> {
                        if (ppgCharacteristic != null) ppgCharacteristic else ppgHistoryCharacteristic
                    }
                    UUID_PPG -> ppgHistoryCharacteristic ?: run {
                        initOver()
                        return
                    }
                    else -> {
                        initOver()
                        return
                    }
                }
                val desc = ch?.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                // A missing next characteristic or missing CCC descriptor ends the chain, so
                // sending still opens.
                desc ?: return initOver()
                desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                val result = gatt.writeDescriptor(desc)
                logis("write descriptor ${ch?.uuid} result: $result")
            }

            // Opens the command channel and flushes the head of the queue.
            private fun initOver() {
                allowCommand = true
                send()
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
                super.onCharacteristicChanged(gatt, characteristic)
                if (characteristic == null || gatt == null) return
                val value = characteristic.value
                if (value.size < 1) return
                when {
                    characteristic.uuid == UUID_PPG -> onPpgData(value)
                    characteristic.uuid == UUID_ECG -> onEcgData(value)
                    characteristic.uuid == UUID_PPG_HISTORY -> onPpgHistoryData(value)
                    characteristic.uuid == UUID_NOTIFY -> {
                        // With no package pending, a notification whose first byte is not -86
                        // (0xAA as a signed byte) is logged and dropped.
                        if (packageSize == 0 && offset == 0 && value[0].toInt() != -86) {
                            loges("invalud package: ${bytesToHexString(value)}")
                        } else if (packageSize == 0 && value.size > 3 && value.size == value[3] + 4) {
                            onPackage(value, value.size)
                        } else {
                            unpack(value, 0)
                        }
                        // Every notify-characteristic packet, even one dropped as invalid, counts
                        // as the reply that lets the next queued command go out.
                        allowCommand = true
                        send()
                    }
                }
            }

            // 拼包：按包头 0xAA 0x68 和长度字节重组分片数据
            private fun unpack(value: ByteArray, begin: Int) {
                // packageSize is -1 after a checksum failure: scan this notification for the next
                // 0xAA 0x68 and restart assembly from there; if none is found the data is
                // discarded.
                if (packageSize == -1) {
                    for (i in begin until value.size - 1) {
                        if (value[i] == 0xAA.toByte() && value[i + 1] == 0x68.toByte()) {
                            packageSize = 0
                            unpack(value, i)
                            return
                        }
                    }
                    return
                } else if (packageSize == 0) {
                    val head = Math.min(value.size - begin, cache.size - offset)
                    System.arraycopy(value, begin, cache, offset, head)
                    val received = offset + head
                    if (received < 4) {
                        offset = received
                        return
                    }
                    // Total package size is the unsigned length byte plus 4 header bytes, e.g.
                    // length 6 gives a 10-byte package.
                    packageSize = (cache[3].toInt() and 0xFF) + 4
                }
                // Copies only up to the end of the current package; e.g. a 20-byte notification
                // carrying a 10-byte package copies 10 bytes here and recurses for the remaining
                // 10.
                val size: Int = Math.min(packageSize - offset, value.size - begin)
                System.arraycopy(value, begin, cache, offset, size)
                offset += size
                if (offset >= packageSize) {
                    // On a checksum failure, assembly switches to header-search mode for the rest
                    // of this notification.
                    if (!onPackage(cache, packageSize)) {
                        offset = 0
                        packageSize = -1
                        unpack(value, begin)
                        return
                    } else {
                        offset = 0
                        packageSize = 0
                    }
                }
                // Leftover bytes after a completed package belong to the next package and are
                // parsed recursively.
                if (value.size - begin > size) unpack(value, begin + size)
            }

            private fun onPackage(data: ByteArray, size: Int): Boolean {
                // XOR of the length byte, the command byte and the payload must equal the last
                // byte; e.g. AA 68 00 02 05 07 gives 02 xor 05 = 07.
                var checkSum: Byte = data[3]
                for (i in 4 until size - 1) checkSum = checkSum xor data[i]
                if (checkSum == data[size - 1]) {
                    val pack = ByteArray(size)
                    // Copied because cache is reused for the next package while the callee may
                    // keep the array.
                    System.arraycopy(data, 0, pack, 0, size)
                    this@BleWatchHelper.onPackage(pack)
                } else {
                    Log.e("BleWatch", "onPackage(${bytesToHexString(data, 0, size)}) incorrect")
                    return false
                }
                return true
            }
        })
        // If onMtuChanged has not reported success within 60 s, the attempt is abandoned and,
        // while an address is still set, scanning starts again.
        connectDisposable = Observable.timer(60, TimeUnit.SECONDS)
                .doOnNext {
                    connectStatus = ConnectStatus.Disconnected
                    delayForceClose(bluetoothGatt)
                    this.address?.also {
                        bleCallback?.onFailed("连接设备超时")
                        connect(it)
                    }
                }
                .subscribe()
    }

    fun status() = connectStatus

    /**
     * Every package goes to onRawData first; only packages with a command byte (index 4) are
     * dispatched further.
     */
    private fun onPackage(data: ByteArray) {
        dataCallback?.onRawData(data)
        if (data.size < 5) {
            return
        }
        val command = data[4].toInt() and 0xFF
        when (command) {
            1 -> onTime(data)
            5 -> onVersion(data)
            18 -> onEcg(data)
            50 -> onSpo2(data)
            65 -> onGps(data)
            81 -> onStep(data)
            83 -> onStepHistory(data)
            33 -> onPpg(data)
            34 -> onPpgOver(data)
            else -> Log.w("BleWatch", "onPackage(${bytesToHexString(data)})")
        }
    }

    fun version() {
        // Sent without calcChecksum because the string already ends in its checksum, 02 xor 05 =
        // 07.
        send(hexStringToBytes("AA6800020507"))
    }

    fun setTime() {
        // Seconds since the epoch shifted to local standard time, e.g. a +8 h zone adds 28800 s;
        // rawOffset ignores daylight saving.
        val ts = ((System.currentTimeMillis() + TimeZone.getDefault().rawOffset) / 1000).toInt()
        // Timestamp is written big-endian into bytes 5–8; the trailing 0 is replaced by the
        // checksum in send().
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 6, 1, (ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(), 0), true)
    }

    fun setEnableEcg(enable: Boolean) {
        val cmd = if (enable) byteArrayOf(0xAA.toByte(), 0x68, 0, 3, 0x12, 1, 0) else byteArrayOf(0xAA.toByte(), 0x68, 0, 3, 0x12, 0, 0)
        if(enable == true){
            // ECG streaming asks Android for a high-priority connection; failure is only logged
            // and the command is still sent.
            if(bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) == true){
            }else{
                loges("requestConnectionPriority() failed")
            }
        }
        send(cmd, true)
    }

    fun setEnablePpg(enable: Boolean) {
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 3, 0x21, if (enable) 1 else 0, 0), true)
    }

    fun measureSpo2() {
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 3, 0x32, 1, 0), true)
    }

    fun stopSpo2() {
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 3, 0x32, 0, 0), true)
    }

    fun readLocation() {
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 2, 0x41, 0), true)
    }

    fun ppgHistory(beginTime: Long) {
        // Only one PPG history read at a time; a second call is ignored until uploadPpgHistory()
        // clears the flag.
        if (ppgRawReading) return
        val time = (System.currentTimeMillis() + TimeZone.getDefault().rawOffset) / 1000
        // Length 10 covers the command byte, two big-endian 4-byte local timestamps (begin and
        // now) and the checksum.
        val command = byteArrayOf(0xAA.toByte(), 0x68, 0, 10, 0x22, (beginTime shr 24).toByte(), (beginTime shr 16).toByte(), (beginTime shr 8).toByte(), beginTime.toByte(),
                (time shr 24).toByte(), (time shr 16).toByte(), (time shr 8).toByte(), time.toByte(), 0)
        logis("ppgHistory(${(beginTime * 1000).kdateTime()}, ${(time * 1000).kdateTime()})")
        startPpgReadWatchdog()
        send(command, true)
    }

    fun readStep() = send(byteArrayOf(0xAA.toByte(), 0x68, 0, 2, 0x51, 0), true)
    /**
     * Replies arrive as command 83 packages and are collected by onStepHistory until a 6-byte end
     * package or the watchdog fires.
     */
    fun stepHistory() {
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 2, 0x53, 0), true)
        startStepReadWatchdog()
    }

    private fun launchEcg() {
        send(byteArrayOf(0xAA.toByte(), 0x68, 0, 2, 0x11, 0), true)
    }

    fun disconnect() {
        // Marking the disconnect as manual stops rescans; clearing address makes the
        // connection-state callback treat the closing GATT as stale.
        manualDisconnect = true
        connectStatus = ConnectStatus.Disconnected
        this.address = null
        connectDisposable?.dispose()
        refreshGatt()
        txCharacteristic = null
        ecgCharacteristic = null
        delayForceClose(bluetoothGatt)
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection; any exception is printed and
     * otherwise ignored.
     */
    private fun refreshGatt() {
        try {
            bluetoothGatt?.apply {
                val method = BluetoothGatt::class.java.getMethod("refresh")
                if (method != null) {
                    method.isAccessible = true
                    method.invoke(this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Disconnects at once and closes 5 s later, giving the stack time to finish the disconnect
     * before the GATT is released.
     */
    private fun delayForceClose(gatt: BluetoothGatt?) {
        gatt?.also { target ->
            target.disconnect()
            Observable.timer(5, TimeUnit.SECONDS)
                    .doOnNext { target.close() }
                    .subscribe()
        }
    }

    private fun onInfo(message: String) = logis(message)

    private fun onVersion(data: ByteArray) {
        // Needs six payload bytes (5–10), each passed as an unsigned value.
        if (data.size < 11) return
        dataCallback?.onVersion(
                data[5].toInt() and 0xFF,
                data[6].toInt() and 0xFF,
                data[7].toInt() and 0xFF,
                data[8].toInt() and 0xFF,
                data[9].toInt() and 0xFF,
                data[10].toInt() and 0xFF
        )
    }

    private fun onPpg(data: ByteArray) {
        if (data.size < 8) return
        // Byte 5 is passed first, byte 7 as dbp and byte 6 as sbp.
        dataCallback?.onPpg(
                data[5].toInt() and 0xFF,
                data[7].toInt() and 0xFF,
                data[6].toInt() and 0xFF
        )
    }

    private fun onEcg(data: ByteArray) {
        if (data.size < 6) return
        dataCallback?.onEcg(data[5].toInt() and 0xFF)
    }

    private fun onStep(data: ByteArray) {
        // Three little-endian 4-byte ints at offsets 5, 9 and 13 plus the checksum make 18 bytes.
        if (data.size < 18) return
        dataCallback?.onStep(
                data.bytes2Int(5),
                data.bytes2Int(9),
                data.bytes2Int(13)
        )
    }

    private fun onSpo2(data: ByteArray) {
        if (data.size < 6) return
        dataCallback?.onSpo2(
                data[5].toInt() and 0xFF
        )
    }

    private fun onTime(data: ByteArray) {
        if (data.size < 9) return
        // Big-endian 4-byte value from bytes 5–8, masked so sign extension of each byte does not
        // leak into higher bits.
        val time = (data[5].toInt() shl 24 and -0x1000000) +
                (data[6].toInt() shl 16 and 0x00FF0000) +
                (data[7].toInt() shl 8 and 0x0000FF00) +
                (data[8].toInt() shl 0 and 0X000000FF)
        logis("watch time is ${time - TimeZone.getDefault().rawOffset}")
    }

    private fun onGps(data: ByteArray) {
        // Four little-endian floats at offsets 5, 9, 13 and 17, then the checksum, for 22 bytes in
        // all.
        if (data.size < 22) return
        val longitude = ByteBuffer.wrap(data, 5, 4).order(ByteOrder.LITTLE_ENDIAN).float
        val latitude = ByteBuffer.wrap(data, 9, 4).order(ByteOrder.LITTLE_ENDIAN).float
        val altitude = ByteBuffer.wrap(data, 13, 4).order(ByteOrder.LITTLE_ENDIAN).float
        val pressure = ByteBuffer.wrap(data, 17, 4).order(ByteOrder.LITTLE_ENDIAN).float
        dataCallback?.onGps(longitude, latitude, altitude, pressure)
    }

    private fun onStepHistory(data: ByteArray) {
        if (data.size < 6) return
        // A 6-byte package (header, command, one byte, checksum) ends the history; longer ones are
        // data records.
        if (data.size == 6) uploadStepHistory()
        else {
            synchronized(stepRawDatas) {
                stepRawDatas.add(data)
                latestStepRawRecevied = System.currentTimeMillis()
            }
        }
    }

    private var latestStepRawRecevied = 0L
    private var latestPpgRawRecevied = 0L
    private var stepWatchdogDisposable: Disposable? = null
    private var ppgWatchdogDisposable: Disposable? = null

    private fun startStepReadWatchdog() {
        stepRawReading = true
        latestStepRawRecevied = System.currentTimeMillis()
        stepRawDatas.clear()
        // Every 30 s, if nothing has arrived for 10 s, the collected records are delivered anyway
        // so a missing end package does not stall the read.
        Observable.interval(30, TimeUnit.SECONDS)
                .withNext {
                    if (System.currentTimeMillis() - latestStepRawRecevied > 10000) uploadStepHistory()
                }
                .subscribe { stepWatchdogDisposable = it }
    }

    private fun uploadStepHistory() {
        stepWatchdogDisposable?.dispose()
        synchronized(stepRawDatas) {
            if (stepRawDatas.isNotEmpty()) {
                // The callback gets the live list, which is cleared right after it returns, so a
                // receiver that keeps the records must copy them.
                this@BleWatchHelper.dataCallback?.onStepHistory(stepRawDatas)
                stepRawDatas.clear()
            }
        }
        stepRawReading = false
    }

    /**
     * PPG history arrives on its own characteristic, not as framed packages, so each notification
     * is stored unparsed.
     */
    private fun onPpgHistoryData(data: ByteArray) {
        synchronized(ppgRawDatas) {
            ppgRawDatas.add(data)
            latestPpgRawRecevied = System.currentTimeMillis()
        }
    }

    /**
     * Same watchdog scheme as the step history; here the normal end is a command 34 package
     * handled by onPpgOver.
     */
    private fun startPpgReadWatchdog() {
        ppgRawReading = true
        latestPpgRawRecevied = System.currentTimeMillis()
        ppgRawDatas.clear()
        Observable.interval(30, TimeUnit.SECONDS)
                .withNext {
                    if (System.currentTimeMillis() - latestPpgRawRecevied > 10000) uploadPpgHistory()
                }
                .subscribe { ppgWatchdogDisposable = it }
    }

    private fun uploadPpgHistory() {
        ppgWatchdogDisposable?.dispose()
        synchronized(ppgRawDatas) {
            if (ppgRawDatas.isNotEmpty()) {
                this@BleWatchHelper.dataCallback?.onPpgHistory(ppgRawDatas)
                ppgRawDatas.clear()
            }
        }
        ppgRawReading = false
    }

    // 每 12 字节一组，取前 4 字节（小端）
    private fun onPpgData(data: ByteArray) {
        // One sample per 12-byte group, e.g. 36 bytes give 3 samples; a trailing partial group is
        // ignored.
        val result = IntArray(data.size / 12)
        var i = 0
        var j = 0

        while (i <= data.size - 12) {
            result[j++] = (data[i++].toInt() and 0xFF) + (data[i++].toInt() shl 8 and 0xFF00) + (data[i++].toInt() shl 16 and 0xFF0000) + (data[i++].toInt() shl 24 and -16777216)
            // After reading the first 4 bytes, the remaining 8 of the group are skipped.
            i += 4 * 2
        }
        dataCallback?.onPpgRawData(result)
    }

    // 每 8 字节一组，两个小端整数，回调第二个
    private fun onEcgData(data: ByteArray) {
        val ppg = IntArray(data.size / 8)
        val result = IntArray(data.size / 8)
        var i = 0
        var j = 0

        // Each 8-byte group yields two little-endian ints; e.g. 24 bytes give 3 pairs, and only
        // the second of each pair is passed on.
        while (i <= data.size - 8) {
            result[j] = (data[i++].toInt() and 0xFF) + (data[i++].toInt() shl 8 and 0xFF00) + (data[i++].toInt() shl 16 and 0xFF0000) + (data[i++].toInt() shl 24 and -16777216)
            ppg[j] = (data[i++].toInt() and 0xFF) + (data[i++].toInt() shl 8 and 0xFF00) + (data[i++].toInt() shl 16 and 0xFF0000) + (data[i++].toInt() shl 24 and -16777216)
            j++
        }
        dataCallback?.onEcgRawData(ppg)
    }

    /**
     * Command 34 marks the end of a PPG history read and delivers what has been collected.
     */
    private fun onPpgOver(data: ByteArray) {
        logis("")
        uploadPpgHistory()
    }

    private fun write(datas: ByteArray): Boolean {
        // Returns false when there is no TX characteristic yet or the GATT write cannot be
        // started.
        val result = txCharacteristic?.let {
            it.value = datas
            bluetoothGatt?.writeCharacteristic(it)
        } ?: false
        if (!result) loges("write bytes ${bytesToHexString(datas)} failed")
        else logis("write(${bytesToHexString(datas)})")
        return result
    }

    /**
     * Synchronized because it is called both from GATT callback threads and from public command
     * methods.
     */
    @Synchronized
    private fun send(command: ByteArray? = null, calcChecksum: Boolean = false) {
        if (command != null) {
            if (calcChecksum) {
                // XOR from the length byte up to the byte before the last, stored in the last
                // byte; e.g. AA 68 00 03 12 01 00 becomes ...12 01 10 (03 xor 12 xor 01).
                var checksum = command[3]
                for (i in 4 until command.size - 1) checksum = checksum xor command[i]
                command[command.size - 1] = checksum
            }
            commandQueue.put(command)
        }
        // At most one write is outstanding: the head is removed only after a successful write, and
        // the next one waits for a reply or initOver().
        if (allowCommand) {
            commandQueue.peek()?.also {
                if (write(it)) {
                    allowCommand = false
                    commandQueue.poll()
                }
            }
        }
    }

    /**
     * Starts false, so commands issued before setup finishes only queue.
     */
    private var allowCommand: Boolean = false

    /**
     * Returns null on success and "" on any failure: the service, notify and write characteristics
     * are required; ECG, PPG and history are optional, but if present their notifications must
     * enable.
     */
    private fun watchDeviceDiscovered(gatt: BluetoothGatt): String? {
        val service = gatt.getService(UUID.fromString("a3e10100-7c5d-4f2b-8e16-0c9a5e6b0001")) ?: return ""
        val notifyCh: BluetoothGattCharacteristic = service.getCharacteristic(UUID_NOTIFY) ?: return ""
        if (!gatt.setCharacteristicNotification(notifyCh, true)) return ""
        val ecgCh = service.getCharacteristic(UUID_ECG)?.let {
            if (!gatt.setCharacteristicNotification(it, true)) return ""
            return@let it
        }
        val ppgCh = service.getCharacteristic(UUID_PPG)?.let {
            if (!gatt.setCharacteristicNotification(it, true)) return ""
            return@let it
        }
        val ppgHistoryCh = service.getCharacteristic(UUID_PPG_HISTORY)?.let {
            if (!gatt.setCharacteristicNotification(it, true)) return ""
            return@let it
        }
        val writeCh = service.getCharacteristic(UUID.fromString("a3e10105-7c5d-4f2b-8e16-0c9a5e6b0001")) ?: return ""
        // Writing the notify descriptor starts the chain that onDescriptorWrite continues.
        val notifyDesc = notifyCh.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))?.apply {
            this.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!gatt.writeDescriptor(this)) return ""
        }
        notifyDesc ?: return ""
        ecgCharacteristic = ecgCh
        ppgCharacteristic = ppgCh
        ppgHistoryCharacteristic = ppgHistoryCh
        txCharacteristic = writeCh
        // Characteristics are stored only after every check passed, so a failed setup leaves none
        // of these four fields set from this device.
        return null
    }

    fun bytesToHexString(src: ByteArray, offset: Int = 0, size: Int = -1): String {
        val sb = StringBuilder("")
        // size -1 means to the end of src; each byte becomes two lowercase hex digits, e.g. 0x0A
        // gives "0a".
        val len = if (size == -1) src.size - offset else size
        for (i in offset until offset + len) {
            val s = Integer.toHexString(src[i].toInt() and 0xFF)
            if (s.length < 2) sb.append(0)
            sb.append(s)
        }
        return sb.toString()
    }

    private fun charToByte(c: Char) = "0123456789ABCDEF".indexOf(c)
    private fun hexStringToBytes(hexString: String): ByteArray {
        val newString = hexString.toUpperCase(Locale.getDefault())
        // Two characters per byte, e.g. "AA68" gives 0xAA, 0x68; an odd final character is
        // dropped.
        val len = newString.length / 2
        val ch = newString.toCharArray()
        val result = ByteArray(len)
        for (i in 0 until len) {
            val pos = i * 2
            result[i] = (charToByte(ch[pos]) shl 4 or charToByte(ch[pos + 1])).toByte()
        }
        return result
    }

    /**
     * Little-endian 4-byte int at offset; the caller must ensure offset + 3 is in range.
     */
    private fun ByteArray.bytes2Int(offset: Int): Int =
            (this[offset].toInt() and 0xFF) + (this[offset + 1].toInt() shl 8 and 0xFF00) + (this[offset + 2].toInt() shl 16 and 0xFF0000) + (this[offset + 3].toInt() shl 24 and -0x1000000)

    companion object {
        private val UUID_NOTIFY = UUID.fromString("a3e10101-7c5d-4f2b-8e16-0c9a5e6b0001")
        private val UUID_ECG = UUID.fromString("a3e10102-7c5d-4f2b-8e16-0c9a5e6b0001")
        private val UUID_PPG = UUID.fromString("a3e10103-7c5d-4f2b-8e16-0c9a5e6b0001")
        private val UUID_PPG_HISTORY = UUID.fromString("a3e10104-7c5d-4f2b-8e16-0c9a5e6b0001")

        // Connecting is set by connectDevice and Connected by onMtuChanged; the timeout, a dropped
        // link, a failed setup and disconnect() return it to Disconnected.
        enum class ConnectStatus {
            Disconnected,
            Connecting,
            Connected
        }
    }

}
