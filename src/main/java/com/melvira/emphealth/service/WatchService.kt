/*
 * Keeps a Bluetooth watch connected in the background, caches its latest readings in watchData,
 * forwards them to remote IWatchCallback listeners, and uploads PPG and step history to the
 * server. setup loads the device and user from the "def2" preferences, tears down the helper,
 * alarm and receiver, then reconnects if hasDevice passes. The receiver handles system broadcasts
 * and the repeating alarm by reconnecting or asking for PPG history. CoreServiceStub is the binder
 * clients receive: its helper callbacks write into watchData and then fan out through
 * callCallback. Request timestamps in the stub throttle history downloads, and upload cutoffs
 * saved in preferences set where the next download or filter starts.
 */
package com.melvira.emphealth.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.Process
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.Log
import com.melvira.emphealth.Application
import com.melvira.emphealth.IWatchCallback
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.datas.WatchData
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.logis
import com.yunsean.dynkotlins.extensions.next
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.internal.and
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.TimeZone

class WatchService : Service() {
    /**
     * Holds the latest value of each reading so registerCallback can replay it to a new listener.
     * setup clears it only when the bssid changes.
     */
    val watchData = WatchData()
    val binder = CoreServiceStub()
    /**
     * The history handlers copy deviceName, deviceBssid and userId, and drop the batch when the
     * bssid is empty or userId is 0.
     */
    var deviceName: String = ""
    var deviceBssid: String = ""
    var userId: Long = 0L

    private val alarmManager by lazy { getSystemService(Context.ALARM_SERVICE) as AlarmManager };
    /**
     * Its action matches the one added in registerReceiver, so every alarm tick reaches the same
     * onReceive. The fixed request code 100 with FLAG_UPDATE_CURRENT yields the same PendingIntent
     * each time, so cancel in setup removes the alarm set earlier.
     */
    private val alarmIntent by lazy {
        val intent = Intent("com.yunsean.ibit.Alarm")
        return@lazy PendingIntent.getBroadcast(applicationContext, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private var broadcastReceiver: BroadcastReceiver? = null
    private fun upload(allowDrop: Boolean = false) {
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * setup unregisters the receiver and sets it to null, so registerReceiver must run after it
     * for a receiver to exist.
     */
    override fun onCreate() {
        super.onCreate()
        Log.e("process", "WatchService onCreate")
        Log.e("process", "WatchService pid is ${Process.myPid()}")
        setup()
        registerReceiver()
    }

    /**
     * Incoming intents are ignored. The return value asks the system to restart the service after
     * it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY_COMPATIBILITY
    }

    override fun onDestroy() {
        broadcastReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onLowMemory() {
        upload()
        super.onLowMemory()
    }

    fun setup() {
        userId = PreferencesProviderUtils.getLong(applicationContext, "def2", "mUserId", 0)
        // The "EPS68" fallback applies only when the stored value is null. A stored empty string
        // stays empty, and then hasDevice fails.
        deviceName = PreferencesProviderUtils.getString(applicationContext, "def2", Cfg_DeviceName, "") ?: "EPS68"
        val bssid = PreferencesProviderUtils.getString(applicationContext, "def2", Cfg_DeviceBssid, "") ?: ""
        // Readings are dropped only on a device switch. Calling setup again with the same bssid
        // keeps the cache.
        if (bssid != deviceBssid) {
            watchData.clear()
            deviceBssid = bssid
        }
        logis("watch setup(bssid=${deviceBssid}, userId=${userId})...")
        // Disconnect, cancel the alarm and drop the receiver before any reconnect, so repeated
        // setup calls never stack connections or alarms. The receiver is not registered again
        // here. onCreate and ensureConnected do that.
        binder.helper.disconnect()
        alarmManager.cancel(alarmIntent)
        broadcastReceiver?.let { unregisterReceiver(it) }
        broadcastReceiver = null
        if (!hasDevice(this)) {
            binder.onConnectChanged(STATE_Failed, "未设置设备")
        } else {
            // The first trigger is at 60 000 ms of elapsed time since boot, which has already
            // passed on a running device, so it fires at once. It then repeats every 60 s and
            // wakes the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60000, 60000, alarmIntent)
            runOnUiThread { binder.helper.connect(deviceBssid) }
        }
    }

    private fun registerReceiver() {
        // Replacing any earlier receiver keeps exactly one registered when ensureConnected calls
        // this repeatedly.
        broadcastReceiver?.let { unregisterReceiver(it) }
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                logis("received: ${intent?.action}")
                // Same decision as ensureConnected. A disconnected EPS68 reconnects, and a
                // connected watch asks for PPG history, which requestPpgHistory throttles to once
                // per five minutes.
                if (deviceName == "EPS68" && binder.helper.status() == BleWatchHelper.Companion.ConnectStatus.Disconnected) {
                    runOnUiThread { binder.helper.connect(deviceBssid) }
                } else if (binder.helper.status() == BleWatchHelper.Companion.ConnectStatus.Connected) {
                    binder.requestPpgHistory()
                }
            }
        }
        val filter = IntentFilter()
        // Priority only affects delivery order for ordered broadcasts.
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
     * Binder handed to clients in onBind. It owns the BLE helper, the listener list and the
     * history throttling state.
     */
    inner class CoreServiceStub : IWatchService.Stub() {
        var lastError: String ? = null
        /**
         * lastPpgHistory is reset to 0 on each connect, so the request right after connecting
         * always passes the throttle.
         */
        var lastPpgHistory: Long = 0L
        private var lastStepHistory: Long = 0L
        internal var helper = BleWatchHelper(this@WatchService, object: BleWatchHelper.BleCallback {
            override fun onConnecting() { onConnectChanged(STATE_Connecting, null) }
            // State is reset and the connect time saved before listeners hear about it. Both
            // history downloads then start.
            override fun onConnected() {
                lastError = null
                lastPpgHistory = 0L
                logis("watch.onConnected()")
                PreferencesProviderUtils.putLong(applicationContext, "def2", "watch.latest.connected", System.currentTimeMillis())
                onConnectChanged(STATE_Connected, null)
                requestPpgHistory()
                requestStepHistory()
            }
            override fun onFailed(message: String) {
                lastError = message
                onConnectChanged(STATE_Failed, message) }
        }, object : BleWatchHelper.WatchCallback() {
            // Each reading callback first stores its values in watchData, so a later
            // registerCallback can replay them, and then broadcasts them.
            override fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {
                watchData.fireware = fireware; watchData.version = version; watchData.battery = battery
                watchData.showVersion1 = showVersion1; watchData.showVersion2 = showVersion2; watchData.showVersion3 = showVersion3
                callCallback { it.onVersion(fireware, version, battery, showVersion1, showVersion2, showVersion3) }
            }
            override fun onPpg(ppg: Int, dbp: Int, sbp: Int) {
                watchData.pulseRate = ppg; watchData.diastolic = dbp; watchData.systolic = sbp
                // The listener receives systolic before diastolic, the reverse of the helper's
                // order.
                callCallback { it.onPulseData(ppg, sbp, dbp) }
            }
            override fun onEcg(hr: Int) {
                watchData.heartRate = hr
                callCallback { it.onEcgData(hr) }
            }
            override fun onStep(steps: Int, distance: Int, calorie: Int) {
                watchData.steps = steps; watchData.distance = distance; watchData.calorie = calorie
                callCallback { it.onStepData(steps, distance, calorie) }
            }
            override fun onSpo2(spo2: Int) {
                watchData.spo2 = spo2
                callCallback { it.onSpo2Data(spo2) }
            }
            override fun onGps(longitude: Float, latitude: Float, altitude: Float, pressure: Float) {
                watchData.longitude = longitude; watchData.latitude = latitude
                watchData.altitude = altitude; watchData.pressure = pressure
                callCallback { it.onGpsData(longitude, latitude, altitude, pressure) }
            }
            override fun onPpgRawData(data: IntArray) {
                callCallback { it.onPpgRawData(data) }
            }
            override fun onEcgRawData(data: IntArray) {
                callCallback { it.onEcgRawData(data) }
            }
            override fun onPpgHistory(datas: List<ByteArray>) {
                val json = JSONArray()
                val mac = deviceBssid
                val name = deviceName
                val user = userId
                // Records are discarded without an upload when no device bssid or no user is
                // known.
                if (mac.isEmpty() || user == 0L) return
                var latestTime = 0L
                // Device timestamps are local-time seconds. Subtracting the raw offset, which
                // excludes daylight saving, converts them to UTC milliseconds.
                val offset = TimeZone.getDefault().rawOffset
                datas.forEach {
                    // 12-byte records: little-endian timestamp, x, y, z and value
                    for (i in 0..(it.size - 12) step 12) {
                        // Each shifted byte is masked to its own lane before adding. For example,
                        // bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
                        val time = ((it[i].toInt() and 0xff) + ((it[i+1].toInt() shl 8) and 0xff00) +
                                ((it[i+2].toInt() shl 16) and 0xff0000) +
                                ((it[i+3].toInt() shl 24) and 0xff000000.toInt())).toLong()
                        json.put(JSONObject().also { item ->
                            item.put("equipmentMac", mac); item.put("equipmentName", name)
                            item.put("ppgDate", (1000L * time - offset).kdateTime())
                            item.put("ppgType", 1)
                            // The value is byte 10, and byte 11 is not read. X, Y and Z are
                            // unsigned 16-bit little-endian pairs.
                            item.put("ppgValue", it[i+10].toInt() and 0xff)
                            item.put("ppgX", (it[i+4].toInt() and 0xff) +
                                    ((it[i+5].toInt() shl 8) and 0xff00))
                            item.put("ppgY", (it[i+6].toInt() and 0xff) +
                                    ((it[i+7].toInt() shl 8) and 0xff00))
                            item.put("ppgZ", (it[i+8].toInt() and 0xff) +
                                    ((it[i+9].toInt() shl 8) and 0xff00))
                            item.put("userId", user)
                        })
                        if (time > latestTime) latestTime = time
                    }
                }
                // The array is posted even when no record was parsed.
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
                UserApi.api.addPpgs(Application.application.userToken, body).next {
                    logis("上传PPG数据成功，截止时间：${(latestTime * 1000L - offset).kdateTime()}！")
                    // latestTime is saved only after a successful upload and becomes the starting
                    // point of the next request. Unlike step history, an empty array is still
                    // posted, but a batch without records keeps the saved cutoff.
                    if (latestTime > 0) PreferencesProviderUtils.putLong(applicationContext, "def2", "ppg.history.cutoff", latestTime)
                }.error {
                    it.printStackTrace()
                }
            }
            override fun onStepHistory(datas: List<ByteArray>) {
                val json = JSONArray()
                val mac = deviceBssid
                val name = deviceName
                val user = userId
                if (mac.isEmpty() || user == 0L) return
                // This cutoff uses readPref, a different store from the PPG cutoff. A missing or
                // non-numeric value becomes 0, so every record is accepted.
                val cutoff = readPref(this@WatchService, "step.history.cutoff")?.toIntOrNull() ?: 0
                val offset = TimeZone.getDefault().rawOffset
                var maxTime = cutoff
                datas.forEach {
                    // The window skips the first 5 bytes and the last byte. A 42-byte array leaves
                    // 36 bytes, which is one record.
                    val buff = ByteBuffer.wrap(it, 5, it.size - 6).order(ByteOrder.LITTLE_ENDIAN)
                    // 36-byte records; those not newer than the saved cutoff are skipped
                    while(buff.remaining() >= 36) {
                        val obj = JSONObject()
                        val atime = buff.int
                        if (atime > cutoff) {
                            if (maxTime < atime) maxTime = atime
                        } else {
                            // Skips the other 32 bytes of an old record so the next read starts on
                            // a record boundary.
                            buff.position(buff.position() + 32)
                            continue
                        }
                        val lon = buff.float
                        val lat = buff.float
                        obj.put("date", (atime * 1000L - offset).kdateTime())
                        obj.put("gpsLongitude", lon)
                        obj.put("gpsLatitude", lat)
                        obj.put("gpsAltitude", buff.float)
                        obj.put("pressure", buff.float)
                        // The and extension widens the signed byte to an Int in the range 0 to
                        // 255.
                        obj.put("sbpValue", buff.get() and 255)
                        obj.put("dbpValue", buff.get() and 255)
                        obj.put("sao2Value", buff.get() and 255)
                        buff.get()
                        obj.put("stepSteps", buff.int)
                        obj.put("stepDistance", buff.int)
                        obj.put("stepCalorie", buff.int)
                        json.put(obj)
                    }
                }
                // Nothing is posted when no record is newer than the cutoff, and the saved cutoff
                // stays as it was.
                if (json.length() < 1) return
                val root = JSONObject().also {
                    it.put("equMac", mac)
                    it.put("equName", name); it.put("userId", user)
                    it.put("dtoAddV3CoDataList", json) }
                val rootJson = root.toString()
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), rootJson)
                Log.e("server0506", "addsteps,json:$rootJson")
                UserApi.api.addSteps(Application.application.userToken, body).next {
                    logis("上传STEP数据成功，截止时间：${(maxTime * 1000L - offset).kdateTime()}！")
                    // The new cutoff is saved only after a successful upload. After a failure the
                    // same records pass the filter again on the next download.
                    savePref(this@WatchService, "step.history.cutoff", maxTime.toString())
                }.error {
                    it.printStackTrace()
                }
            }
        })

        /**
         * Null arguments are stored as empty strings before the whole service setup runs again. It
         * always returns true.
         */
        override fun setup(name: String?, bssid: String?): Boolean {
            PreferencesProviderUtils.putString(applicationContext, "def2", Cfg_DeviceName, name ?: "")
            PreferencesProviderUtils.putString(applicationContext, "def2", Cfg_DeviceBssid, bssid ?: "")
            setup()
            return true
        }

        override fun ensureConnected() {
            // Also registers the receiver again, because setup leaves it unregistered.
            if (!hasDevice(this@WatchService)) return
            registerReceiver()
            if (deviceName == "EPS68" && binder.helper.status() == BleWatchHelper.Companion.ConnectStatus.Disconnected) {
                runOnUiThread { binder.helper.connect(deviceBssid) }
            } else if (binder.helper.status() == BleWatchHelper.Companion.ConnectStatus.Connected) {
                binder.requestPpgHistory()
            }
        }
        /**
         * Besides toggling ECG, this asks for step history, which is throttled to once per hour.
         */
        override fun enableEcg(enable: Boolean) {
            requestStepHistory()
            helper.setEnableEcg(enable) }
        override fun enableGps(enable: Boolean) {}
        override fun measureSpO2() { helper.measureSpo2() }
        override fun stopSpO2() { helper.stopSpo2() }
        override fun enablePpg(enable: Boolean) { helper.setEnablePpg(enable) }
        override fun setupGpsInterval(interval: Int) {}

        /**
         * Updates the in-memory user and the preference that setup reads later. The token goes to
         * Application for the upload calls.
         */
        override fun logined(userId: Long, token: String?) {
            this@WatchService.userId = userId
            Application.application.userToken = token
            PreferencesProviderUtils.putLong(applicationContext, "def2", "mUserId", userId)
            logis("watch logined(userId=$userId)")
            logUtil.show("watch login userid:$userId")
        }

        /**
         * Maps the helper status: Disconnected to Failed, Connected to Connected, and any other
         * status to Connecting.
         */
        override fun isConnected(): Int
                = when(helper.status()) {
            BleWatchHelper.Companion.ConnectStatus.Disconnected -> STATE_Failed
            BleWatchHelper.Companion.ConnectStatus.Connected -> STATE_Connected
            else -> STATE_Connecting
        }

        override fun lastError(): String? = lastError
        override fun lastConnected(): Long = PreferencesProviderUtils.getLong(applicationContext, "def2", "watch.latest.connected", 0)

        private val callbackList = RemoteCallbackList<IWatchCallback>()

        /**
         * Replays cached readings to the new listener. Pulse data needs all three values. The
         * version replay goes through callCallback, so every registered listener gets it, while
         * the other replays reach only cb.
         */
        override fun registerCallback(cb: IWatchCallback) {
            callbackList.register(cb)
            try {
                if (watchData.version != null) {
                    callCallback {
                        it.onVersion(watchData.fireware ?: 0,
                            watchData.version ?: 0, watchData.battery ?: 0,
                            watchData.showVersion1 ?: 0, watchData.showVersion2 ?: 0,
                            watchData.showVersion3 ?: 0)
                    }
                }
                if (watchData.pulseRate != null && watchData.diastolic != null && watchData.systolic != null) {
                    cb.onPulseData(watchData.pulseRate ?: 0, watchData.systolic ?: 0, watchData.diastolic?: 0)
                }
                if (watchData.heartRate != null) {
                    cb.onEcgData(watchData.heartRate ?: 0)
                }
                if (watchData.steps != null) {
                    cb.onStepData(watchData.steps ?: 0, watchData.distance ?: 0, watchData.calorie ?: 0)
                }
                if (watchData.spo2 != null) {
                    cb.onSpo2Data(watchData.spo2 ?: 0)
                }
                if (watchData.pressure != null) {
                    cb.onGpsData(watchData.longitude ?: 0f, watchData.latitude ?: 0f,
                        watchData.altitude ?: 0f, watchData.pressure ?: 0f)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        override fun unregisterCallback(cb: IWatchCallback) {
            callbackList.unregister(cb)
        }
        internal fun onConnectChanged(state: Int, reason: String?) {
            callCallback { it.onConnectChanged(state, reason) }
        }
        /**
         * Synchronized because a RemoteCallbackList allows one broadcast at a time. Every
         * beginBroadcast needs a matching finishBroadcast, so the outer catch also finishes. A
         * RemoteException from one listener is caught inside the loop so the rest still run.
         */
        @Synchronized fun callCallback(run: (cb: IWatchCallback) -> Unit) {
            try {
                val count = callbackList.beginBroadcast()
                if (count > 0) {
                    var i = 0
                    do {
                        try {
                            val cb = callbackList.getBroadcastItem(i++)
                            run(cb)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    } while (i < count)
                }
                callbackList.finishBroadcast()
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    callbackList.finishBroadcast()
                } catch (ignored: Exception) {
                }
            }
        }

        fun requestPpgHistory() {
            // Throttled to once per five minutes.
            if (System.currentTimeMillis() - lastPpgHistory < 5 * 60 * 1000) return
            lastPpgHistory = System.currentTimeMillis()
            // With no saved cutoff, it starts three days back in local seconds. With now = 1 700
            // 000 000 000 ms and an offset of 28 800 000, that is (1 699 740 800 000 + 28 800 000)
            // / 1000 = 1 699 769 600.
            val cutoff = PreferencesProviderUtils.getLong(applicationContext, "def2", "ppg.history.cutoff",
                    (Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_MONTH, -3)
                    }.timeInMillis + TimeZone.getDefault().rawOffset) / 1000)
            helper.ppgHistory(cutoff)
        }

        fun requestStepHistory() {
            // At most one step history request per hour. The cutoff filtering happens in
            // onStepHistory.
            if (System.currentTimeMillis() - lastStepHistory < 60 * 60 * 1000) return
            lastStepHistory = System.currentTimeMillis()
            helper.stepHistory()
        }
    }

    companion object {
        const val STATE_Connecting = 0
        const val STATE_Connected = 1
        const val STATE_Failed = -1

        const val Cfg_DeviceName = "device.name"
        const val Cfg_DeviceBssid = "device.bssid"

        /**
         * True only when the stored name is exactly "EPS68" and a non-blank bssid is stored.
         */
        fun hasDevice(ctx: Context): Boolean {
            val name = PreferencesProviderUtils.getString(ctx, "def2", Cfg_DeviceName, "") ?: ""
            if (name != "EPS68") return false
            return !PreferencesProviderUtils.getString(ctx, "def2", Cfg_DeviceBssid, "").isNullOrBlank()
        }
    }
}
