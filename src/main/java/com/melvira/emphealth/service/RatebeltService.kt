/*
 * Keeps a Bluetooth LE heart-rate belt connected in the background, passes its readings to bound
 * clients and uploads them in batches. Companion helpers repair the stored maximum and resting
 * rates, the five zone thresholds and the aerobic range in preferences. The binder's setup() reads
 * the device and user from preferences, arms a one-minute alarm and a broadcast receiver, and
 * calls open(). open() starts a GATT link whose callbacks turn on notifications, call connected()
 * and then fill lastRate, lastBattery and cachedDatas. State changes go through connected(),
 * connecting() and disconnected(), which set connectionState and notify the callbacks. After a
 * failed attempt, open() runs again three seconds later, and connectionState keeps a second
 * attempt from starting while one is under way.
 */
package com.melvira.emphealth.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.Log
import com.dylan.common.rx.RxBus2
import com.melvira.emphealth.Application
import com.melvira.emphealth.IRatebeltCallback
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.event.MaxRateChanged
import com.melvira.emphealth.event.Section5Changed
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.logis
import com.yunsean.dynkotlins.extensions.next
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.withNext
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.bluetoothManager
import org.jetbrains.anko.runOnUiThread

class RatebeltService: android.app.Service() {

    companion object {
        /**
         * Values of connectionState, also returned as-is by isConnected() to clients.
         */
        const val STATE_Failed = -1
        const val STATE_Connecting = 0
        const val STATE_Connected = 1

        /**
         * Device, rate and section keys live in the "def2" provider store, while the aerobic and
         * voice keys go through readPref/savePref as strings, so the two groups are not read from
         * the same place.
         */
        const val Cfg_DeviceBssid = "device.bssid"
        const val Cfg_DeviceName = "device.name"
        const val Cfg_BssidPrefix = "device.bssid_"
        const val Cfg_NamePrefix = "device.name_"
        const val Cfg_PlayVoice = "voice.play"
        const val Cfg_LoginMobile = "user.mobile"
        const val Cfg_MaxRate = "rate.max"
        const val Cfg_RestRate = "rate.rest"
        const val Cfg_AutoMaxRate = "rate.max.auto"
        const val Cfg_AerobicsMin = "aerobics.min"
        const val Cfg_AerobicsMax = "aerobics.max"
        const val Cfg_Section1Min = "section.level1"//50%~60%
        const val Cfg_Section2Min = "section.level2"//60%~70%
        const val Cfg_Section3Min = "section.level3"//70%~80%
        const val Cfg_Section4Min = "section.level4"//80%~90%
        const val Cfg_Section5Min = "section.level5"//90%~100

        // The heart-rate keys are ints in "def2", where the settings screens read and write them.
        private fun Context.readRate(key: String): Int? = PreferencesProviderUtils.getInt(this, "def2", key, -1).takeIf { it >= 0 }
        /**
         * Takes no range check, so a negative value written here reads back as null from readRate.
         */
        private fun Context.saveRate(key: String, value: Int) = PreferencesProviderUtils.putInt(this, "def2", key, value)

        /**
         * A device counts as set only when the stored name equals the one accepted literal and the
         * stored address is not blank; setup() and ensureConnected() both gate on this.
         */
        fun hasDevice(ctx: Context): Boolean {
            val deviceType = PreferencesProviderUtils.getString(ctx, "def2", Cfg_DeviceName, "")
            if (deviceType != "RecoveryPlusH1") return false
            val deviceBssid = PreferencesProviderUtils.getString(ctx, "def2", Cfg_DeviceBssid, "")
            if (deviceBssid.isNullOrBlank()) return false
            return true
        }
        /**
         * Picks the target maximum from calcMax() when the auto flag is "true", otherwise from the
         * stored value or 195, and writes it only if it differs. With auto off and nothing stored,
         * null differs from 195, so 195 and a resting rate of 75 are saved, MaxRateChanged is
         * posted and true is returned.
         */
        fun ensureMaxRate(ctx: Context): Boolean {
            val auto = ctx.readPref(Cfg_AutoMaxRate)?.toBoolean() ?: false
            val _max = ctx.readRate(Cfg_MaxRate)
            var _rest = ctx.readRate(Cfg_RestRate)
            var modify = false
            val max = if (auto) calcMax(ctx) else _max ?: 195
            if (_max == max) {
                modify = false
            } else {
                modify = true
                ctx.saveRate(Cfg_MaxRate, max)
            }
            if (_rest == null) {
                ctx.saveRate(Cfg_RestRate, 75)
                modify = true
            }
            if (modify) RxBus2.getDefault().post(MaxRateChanged())
            return modify
        }
        /**
         * Fills any missing zone lower bounds from the resting and maximum rates, then forces them
         * into a strictly rising order. With rest 75 and max 195, the span is 120, so the bounds
         * are 134, 146, 158, 170 and 182: each is a fraction of the span plus rest, minus one.
         * With reset, every bound is recomputed.
         */
        fun ensureSections(ctx: Context, reset: Boolean = false): Boolean {
            var _rest = ctx.readRate(Cfg_RestRate)
            var _max = ctx.readRate(Cfg_MaxRate)
            var modify = false
            if (_rest == null) {
                _rest = 75
                ctx.saveRate(Cfg_RestRate, _rest)
                modify = true
            }
            if (_max == null) {
                _max = 195
                ctx.saveRate(Cfg_MaxRate, _max)
                modify = true
            }
            var _section1Min = if (reset) null else ctx.readRate(Cfg_Section1Min) //50%~60%
            var _section2Min = if (reset) null else ctx.readRate(Cfg_Section2Min) //60%~70%
            var _section3Min = if (reset) null else ctx.readRate(Cfg_Section3Min) //70%~80%
            var _section4Min = if (reset) null else ctx.readRate(Cfg_Section4Min) //80%~90%
            var _section5Min = if (reset) null else ctx.readRate(Cfg_Section5Min) //90%~100
            // A stored top bound at or above the maximum is thrown away and recomputed, because
            // every lower bound is later capped relative to it.
            if (_section5Min == null || _section5Min >= _max) {
                _section5Min = ((_max - _rest) * 0.9 + _rest - 1).toInt()
                modify = true
            }
            if (_section4Min == null) {
                _section4Min = ((_max - _rest) * 0.8 + _rest - 1).toInt()
                modify = true
            }
            if (_section3Min == null) {
                _section3Min = ((_max - _rest) * 0.7 + _rest - 1).toInt()
                modify = true
            }
            if (_section2Min == null) {
                _section2Min = ((_max - _rest) * 0.6 + _rest - 1).toInt()
                modify = true
            }
            if (_section1Min == null) {
                _section1Min = ((_max - _rest) * 0.5 + _rest - 1).toInt()
                modify = true
            }
            // Walks downward so each bound ends at least one below the one above. Stored bounds of
            // 180, 180, 150, 140 and 130 for zones 5 to 1 become 180, 179, 150, 140 and 130.
            if (_section4Min >= _section5Min) {
                _section4Min = _section5Min - 1
                modify = true
            }
            if (_section3Min >= _section4Min) {
                _section3Min = _section4Min - 1
                modify = true
            }
            if (_section2Min >= _section3Min) {
                _section2Min = _section3Min - 1
                modify = true
            }
            if (_section1Min >= _section2Min) {
                _section1Min = _section2Min - 1
                modify = true
            }
            // All five bounds are rewritten together, and Section5Changed is posted for a change
            // to any zone, not just zone 5.
            if (modify) {
                ctx.saveRate(Cfg_Section5Min, _section5Min)
                ctx.saveRate(Cfg_Section4Min, _section4Min)
                ctx.saveRate(Cfg_Section3Min, _section3Min)
                ctx.saveRate(Cfg_Section2Min, _section2Min)
                ctx.saveRate(Cfg_Section1Min, _section1Min)
                RxBus2.getDefault().post(Section5Changed())
            }
            return modify
        }
        /**
         * Defaults to 125 and 140, then clamps in a fixed order: min below max, min raised to 111
         * when under 110, max capped at 250, and max raised above min. Min 105 with max 108
         * becomes 111 and 112, and min 150 with max 140 becomes 139 and 140. The values are saved
         * only when one of them changed.
         */
        fun ensureAerobics(ctx: Context): Boolean {
            var _min = ctx.readPref(Cfg_AerobicsMin)?.toIntOrNull()
            var _max = ctx.readPref(Cfg_AerobicsMax)?.toIntOrNull()
            var modify = false
            if (_min == null) {
                _min = 125
                modify = true
            }
            if (_max == null) {
                _max = 140
                modify = true
            }
            var min = _min
            if (min >= _max) {
                min = _max - 1
                modify = true
            }
            if (min < 110) {
                min = 111
                modify = true
            }
            var max = _max
            if (max > 250) {
                max = 250
                modify = true
            }
            if (max <= min) {
                max = min + 1
                modify = true
            }
            if (modify) {
                ctx.savePref(Cfg_AerobicsMin, "${min}")
                ctx.savePref(Cfg_AerobicsMax, "${max}")
            }
            return modify
        }
        /**
         * Falls back to 195 when no user or birth date is known. Otherwise an age-based formula is
         * used, with factors chosen by comparing the sex field with a fixed literal. At age 30 the
         * matching branch gives 206 - 26.4 = 179.6, cut to 179, and the other gives 206.9 - 20.1 =
         * 186.8, cut to 186.
         */
        fun calcMax(ctx: Context): Int {
            val userInfo = Application.application.userInfo ?: return 195
            val birth = userInfo.birth ?: return 195
            val now = getAge(birth)
            val factor1 = if (userInfo.sex == "女") 206.0 else 206.9
            val factor2 = if (userInfo.sex == "女") 0.88 else 0.67
            return (factor1 - now * factor2).toInt()
        }
        /**
         * Counts whole years, subtracting one when this year's birthday is still ahead. Born on 15
         * June 1990 and checked on 10 June 2020, the result is 29. A birth date in the future
         * gives 0.
         */
        private fun getAge(birthday: Date): Int {
            val cal = Calendar.getInstance()
            if (cal.time.before(birthday)) return 0
            val yearNow = cal.get(Calendar.YEAR)
            val monthNow = cal.get(Calendar.MONTH)
            val dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH)
            cal.setTime(birthday)
            val yearBirth = cal.get(Calendar.YEAR)
            val monthBirth = cal.get(Calendar.MONTH)
            val dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH)
            return yearNow - yearBirth - (if (monthNow <= monthBirth && (monthNow != monthBirth || dayOfMonthNow < dayOfMonthBirth))  1 else 0)
        }
    }

    /**
     * Last decoded heart rate and battery byte, kept across reconnects and returned directly by
     * heartbeat() and battery().
     */
    var lastRate = 0
    var lastBattery = 0
    private var minAerobics: Int = 0
    private var maxAerobics: Int = 0
    private var playVoice: Boolean = false
    private var soundPool: SoundPool? = null
    private var timerDisposable: Disposable? = null
    var userId: Long = 0L
    val binder = CoreServiceStub()
    private var deviceName: String = ""
    var deviceBssid: String = ""
    /**
     * Pending samples. Every read, clear and add is done under synchronized(cachedDatas), because
     * GATT callbacks and upload() touch the list from different threads.
     */
    val cachedDatas = mutableListOf<DataItem>()
    private var lastError: String? = "设备未连接"
    private val bluetoothAdapter: BluetoothAdapter? by lazy { bluetoothManager.adapter }
    private var connectionState: Int = STATE_Failed
    private val alarmManager: AlarmManager by lazy { getSystemService(Context.ALARM_SERVICE) as AlarmManager }
    /**
     * Broadcasts the same custom action that registerReceiver() listens for, so each alarm tick
     * runs the receiver's reconnect check.
     */
    private val alarmIntent: PendingIntent by lazy { PendingIntent.getBroadcast(applicationContext, 100, Intent("com.yunsean.ibit.Alarm"), PendingIntent.FLAG_UPDATE_CURRENT) }
    var connectDispoable: Disposable? = null
    private var bluetoothGatt: BluetoothGatt? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service after it is killed; no work depends on the start
        // intent.
        return START_STICKY_COMPATIBILITY
    }
    override fun onCreate() {
        super.onCreate()
        val pid = android.os.Process.myPid()
        Log.e("process","RatebeltService onCreate")
        Log.e("process","RatebeltService pid is $pid")
        // Loads the saved device and user and starts the first connection attempt straight away.
        binder.setup()
    }

    override fun onLowMemory() {
        // Flushes cached samples so they are sent before the process is at risk.
        upload()
        super.onLowMemory()
    }

    override fun onDestroy() {
        // Flushes the samples and stops the timers, then lets go of the alarm, the receiver and
        // the link. The cleared address keeps a late callback from opening the link again.
        disconnected(STATE_Failed, "设备未连接")
        deviceBssid = ""
        alarmManager.cancel(alarmIntent)
        broadcastReceiver?.apply { unregisterReceiver(this) }
        broadcastReceiver = null
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        super.onDestroy()
    }

    /**
     * Restarts the voice timer from scratch, so a change to the settings or connection state calls
     * this again. Nothing plays unless voice is enabled and the belt is connected. The aerobic
     * bounds are repaired with ensureAerobics() and then reloaded.
     */
    private fun voice() {
        timerDisposable?.dispose()
        timerDisposable = null
        playVoice = readPref(Cfg_PlayVoice)?.toBoolean() ?: false
        if (!playVoice) return
        if (connectionState != STATE_Connected) return
        ensureAerobics(this)
        minAerobics = readPref(Cfg_AerobicsMin)?.toIntOrNull() ?: 0
        maxAerobics = readPref(Cfg_AerobicsMax)?.toIntOrNull() ?: 0
        if (soundPool == null) {
            soundPool = SoundPool.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()).build()
            // The timer passes 1, 2 or 3 as the sound ID, matching the order of these three loads.
            soundPool?.load(this, R.raw.slow, 1)
            soundPool?.load(this, R.raw.normal, 1)
            soundPool?.load(this, R.raw.fast, 1)
        }
        Observable.interval(30, TimeUnit.SECONDS).
                withNext {
                    if (connectionState != STATE_Connected) return@withNext
                    if (lastRate < 110) return@withNext      //心率低于110不播放
                    // Picks a sound every 30 seconds from the latest rate. With bounds 125 and
                    // 140, a rate of 120 plays sound 1, 130 plays sound 2 and 150 plays sound 3.
                    // Rates under 110 stay silent.
                    val flag = if (lastRate < minAerobics) 1 else if (lastRate < maxAerobics) 2 else 3
                    soundPool?.play(flag, 1f, 1f, 1, 0, 1f)
                }.subscribe { timerDisposable = it }
    }
    fun connected() {
        // Stores the connection time that lastConnected() returns to clients.
        savePref("belt.latest.connected", "${System.currentTimeMillis()}")
        connectionState = STATE_Connected
        binder.onConnectChanged(STATE_Connected, null)
        // voice() returns early unless connectionState is already STATE_Connected, so the state must
        // be set before it runs.
        voice()
    }
    private fun connecting() {
        connectionState = STATE_Connecting
        binder.onConnectChanged(STATE_Connecting, null)
    }
    /**
     * Handles every non-connected state, including STATE_Connecting from open(). It stops the
     * voice timer, flushes samples and cancels any pending reconnect timer.
     */
    fun disconnected(state: Int, errorString: String?) {
        logis("$deviceBssid.disconnected($state, $errorString)")
        connectionState = state
        lastError = errorString
        binder.onConnectChanged(state, errorString)
        timerDisposable?.dispose()
        timerDisposable = null
        upload()
        connectDispoable?.dispose()
    }
    private data class UploadRequest(val equMac: String, val equName: String, val userId: Long, val ecgs: List<DataItem>)
    data class DataItem(val time: Long, val heart: Int)
    /**
     * Takes a snapshot of the cache and clears it under the lock, then sends the snapshot with the
     * current address, name and user. On failure the batch goes back to the front of the cache,
     * unless forceClean is set, in which case it is dropped.
     */
    private fun upload(forceClean: Boolean = false) {
        if (cachedDatas.isEmpty()) return
        val ecgs = synchronized(cachedDatas) {
            val ecgs = mutableListOf<DataItem>()
            ecgs.addAll(cachedDatas)
            cachedDatas.clear()
            ecgs
        }
        val request = UploadRequest(deviceBssid, deviceName, userId, ecgs)
        UserApi.api.addEcgs(Application.application.userToken, Gsons.gson.toJson(request).toRequestBody("application/json".toMediaTypeOrNull()))
                .next { logis("上传${ecgs.size}条数据成功！") }
                .error {
                    it.printStackTrace()
                    if (!forceClean) {
                        synchronized(cachedDatas) {
                            cachedDatas.addAll(0, ecgs)
                        }
                    }
                }
    }
    /**
     * Runs only when an address is set and connectionState is STATE_Failed, so calls made while
     * connecting or connected return at once. Calling disconnected(STATE_Connecting, ...) before
     * the link is built moves the state out of STATE_Failed, which makes overlapping calls from
     * the receiver or timers return early.
     */
    @Synchronized fun open() {
        logis("$this->open(${Thread.currentThread().id}), status=$connectionState, bssid=$deviceBssid")
        lastError = null
        if (deviceBssid.isBlank()) return
        if (connectionState != STATE_Failed) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return disconnected(STATE_Failed, "手机不支持BLE")
        if (bluetoothAdapter == null) return disconnected(STATE_Failed, "请打开蓝牙！")
        if (!bluetoothAdapter!!.isEnabled) return disconnected(STATE_Failed, "请打开蓝牙")
        val device = bluetoothAdapter!!.getRemoteDevice(deviceBssid)

        disconnected(STATE_Connecting, "正在连接设备...")
        connectDispoable?.dispose()
        try {
            // Calls the GATT object's refresh method by reflection when an earlier link exists;
            // any failure is only logged.
            bluetoothGatt?.let {
                val refresh = BluetoothGatt::class.java.getMethod("refresh")
                refresh?.apply {
                    isAccessible = true
                    invoke(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Keeps the address this link was opened for, so its callbacks can tell when
            // deviceBssid has since changed and drop the link instead of using it.
            val bssid = deviceBssid
            bluetoothGatt?.disconnect()
            bluetoothGatt = device.connectGatt(this, false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                    super.onConnectionStateChange(gatt, status, newState)
                    logis("${bssid}.belt.onConnectionStateChange($status, $newState), bssid=$deviceBssid")
                    // On a successful connect, services are discovered only if the device is still
                    // the current one. Any other state for the current device closes the link,
                    // marks it failed and schedules another open() in 3 seconds.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (bssid != deviceBssid) gatt?.disconnect()
                        else gatt?.discoverServices()
                    } else if (bssid == deviceBssid) {
                        gatt?.disconnect()
                        gatt?.close()
                        disconnected(STATE_Failed, "设备未连接")
                        Observable.timer(3, TimeUnit.SECONDS).withNext { open() }.subscribeOnMain { connectDispoable = it }
                    }
                }
                // Readiness needs the service, the characteristic, local notification enabling and
                // a successful descriptor write with ENABLE_NOTIFICATION_VALUE, in that order. Any
                // missing step marks the link failed without scheduling a retry here.
                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    super.onServicesDiscovered(gatt, status)
                    logis("${deviceBssid}.onServicesDiscovered($status)")
                    if (gatt == null) return
                    if (status != BluetoothGatt.GATT_SUCCESS) return
                    val service = gatt.getService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"))
                    if (service == null) return disconnected(STATE_Failed, "设备不匹配")
                    val measurement = service.getCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"))
                    if (measurement == null) return disconnected(STATE_Failed, "设备不匹配")
                    if (!gatt.setCharacteristicNotification(measurement, true)) return disconnected(STATE_Failed, "设备不匹配")
                    val descriptor = measurement.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                    descriptor.apply { value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE }
                    if (!gatt.writeDescriptor(descriptor)) return disconnected(STATE_Failed, "设备不匹配")
                    connected()
                }
                override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
                    super.onCharacteristicChanged(gatt, characteristic)
                    if (characteristic == null) return
                    val value = characteristic.value
                    var message = deviceBssid + "."
                    for (b in value) message += String.format("%02x", b)
                    logis(message)
                    // Only 4-byte payloads are used. Bytes 1 and 3 are masked to read as 0 to 255,
                    // so a byte 0xB4 gives a rate of 180 instead of -76.
                    if (value.size != 4) return
                    lastRate = value[1].toInt() and 0xff
                    lastBattery = value[3].toInt() and 0xff
                    binder.onDeviceChanged(lastRate, lastBattery)
                    // Samples are cached only once a user is known. Every 20 cached samples
                    // trigger an upload.
                    if (userId != 0L) {
                        synchronized(cachedDatas) {
                            cachedDatas.add(DataItem(System.currentTimeMillis(), lastRate))
                        }
                    }
                    if (cachedDatas.size >= 20) upload()
                }
            })
            // Both a null GATT object and an exception lead to STATE_Failed and another open()
            // after 3 seconds.
            if (bluetoothGatt == null) {
                disconnected(STATE_Failed, "未连接到设备")
                Observable.timer(3, TimeUnit.SECONDS).withNext { open() }.subscribeOnMain { connectDispoable = it }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            disconnected(STATE_Failed, e.message ?: "连接失败")
            Observable.timer(3, TimeUnit.SECONDS).withNext { open() }.subscribeOnMain { connectDispoable = it }
        }
    }
    /**
     * Replaces any earlier receiver so only one is registered. Each listed broadcast, including
     * the minute alarm, rechecks BLE support and the adapter, and starts open() on the main thread
     * when the link has failed.
     */
    private fun registerReceiver() {
        broadcastReceiver?.let { unregisterReceiver(it) }
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    disconnected(STATE_Failed, "手机不支持BLE")
                } else if (bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) {
                    disconnected(STATE_Failed, "请打开蓝牙")
                } else if (connectionState == STATE_Failed) {
                    runOnUiThread { open() }
                }
            }
        }
        val filter = IntentFilter()
        filter.priority = 991
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(Intent.ACTION_SHUTDOWN)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction("com.yunsean.ibit.Alarm")
        registerReceiver(broadcastReceiver, filter)
    }
    /**
     * Binder handed to clients. Its non-override methods are called from inside the service to
     * read the settings and notify the registered callbacks.
     */
    inner class CoreServiceStub : IRatebeltService.Stub() {

        private val callbackList = RemoteCallbackList<IRatebeltCallback>()

        /**
         * Tears down the old link, alarm and receiver before checking for a device, so calling it
         * again never leaves two alarms or two receivers behind. Without a device, it stops at
         * STATE_Failed.
         */
        fun setup() {
            userId = PreferencesProviderUtils.getLong(applicationContext, "def2", "mUserId", 0L)
            deviceName = PreferencesProviderUtils.getString(applicationContext, "def2", Cfg_DeviceName, "") ?: "EPS68"
            deviceBssid = PreferencesProviderUtils.getString(applicationContext, "def2", Cfg_DeviceBssid, "") ?: ""
            logis("belt setup(bssid=$deviceBssid, userId=$userId)...")
            bluetoothGatt?.disconnect()
            alarmManager.cancel(alarmIntent)
            broadcastReceiver?.apply { unregisterReceiver(this) }
            broadcastReceiver = null
            if (!hasDevice(this@RatebeltService)) return disconnected(STATE_Failed, "未设置设备")
            // Repeats every 60 seconds of elapsed time and can wake the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60 * 1000, 60 * 1000, alarmIntent)
            registerReceiver()
            runOnUiThread { open() }
        }
        override fun setup(name: String?, bssid: String?): Boolean {
            PreferencesProviderUtils.putString(applicationContext, "def2", Cfg_DeviceName, name ?: "")
            PreferencesProviderUtils.putString(applicationContext, "def2", Cfg_DeviceBssid, bssid ?: "")
            // Flushes with forceClean before the device changes, so a failed batch is dropped
            // instead of being re-queued and later sent under the new address. Always returns
            // true.
            upload(true)
            setup()
            return true
        }
        override fun ensureConnected() {
            if (!hasDevice(this@RatebeltService)) return disconnected(STATE_Failed, "未设置设备")
            // Does nothing unless the state is STATE_Failed, because of the guard in open().
            return open()
        }
        override fun aerobics(min: Int, max: Int, play: Boolean) {
            savePref(Cfg_AerobicsMin, "$min")
            savePref(Cfg_AerobicsMax, "$max")
            savePref(Cfg_PlayVoice, play)
            // Restarts the voice timer with the new bounds, which ensureAerobics() may first
            // clamp.
            voice()
        }
        override fun logined(userId: Long, token: String?) {
            // Flushes under the old user id before switching, so cached samples are not attributed
            // to the new user.
            upload(true)
            this@RatebeltService.userId = userId
            Application.application.userToken = token
            PreferencesProviderUtils.putLong(applicationContext, "def2", "mUserId", userId)
            logis("belt logined(userId=$userId)")
            logUtil.show("belt login userid:$userId")
        }
        /**
         * Returns -1, 0 or 1 from the state constants, not a boolean.
         */
        override fun isConnected(): Int {
            return connectionState
        }
        override fun lastError(): String? {
            return lastError
        }
        override fun lastConnected(): Long {
            return readPref("belt.latest.connected")?.toLongOrNull() ?: 0
        }
        override fun heartbeat(): Int {
            return lastRate
        }
        override fun battery(): Int {
            return lastBattery
        }
        override fun registerCallback(cb: IRatebeltCallback) {
            callbackList.register(cb)
        }
        override fun unregisterCallback(cb: IRatebeltCallback) {
            callbackList.unregister(cb)
        }
        /**
         * Every beginBroadcast is paired with a finishBroadcast. A RemoteException from one
         * callback stops delivery to the rest, and any other exception is silently ignored.
         */
        fun onConnectChanged(state: Int, errorMessage: String?) {
            try {
                var i = 0
                val n = callbackList.beginBroadcast()
                if (n > 0) do {
                    try {
                        callbackList.getBroadcastItem(i++).onConnectChanged(state, errorMessage)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                        break
                    }
                } while (i < n)
                callbackList.finishBroadcast()
            } catch (e: Exception) {}
        }
        /**
         * Same delivery pattern as onConnectChanged, called for every accepted 4-byte
         * notification.
         */
        fun onDeviceChanged(heartbeat: Int, battery: Int) {
            try {
                var i = 0
                val n = callbackList.beginBroadcast()
                if (n > 0) do {
                    try {
                        callbackList.getBroadcastItem(i++).onDeviceChanged(heartbeat, battery)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                        break
                    }
                } while (i < n)
                callbackList.finishBroadcast()
            } catch (e: Exception) {}
        }
    }
}
