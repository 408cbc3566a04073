package com.melvira.emphealth.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.melvira.emphealth.Application
import com.melvira.emphealth.Host
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.model.UserInfo
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.readPref
import devices.Watch
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The watch's service path: the stand-in watch set up as the bind screen does, then its readings. */
@RunWith(RobolectricTestRunner::class)
class WatchServiceTest {
    @Test
    fun connectsAndHandsOnReadings() {
        val watch = Watch("C4:7F:51:00:00:02").apply {
            fireware = 2; version = 7; battery = 64; showVersion = intArrayOf(1, 2, 3)
            pulse = 66; systolic = 118; diastolic = 76; spo2 = 97
            steps = 4321; distance = 2900; calories = 123450
            powerOn()
        }
        val service = bind()
        val seen = mutableMapOf<String, List<Number>>()
        service!!.registerCallback(object : WatchCallback() {
            override fun onConnectChanged(state: Int, reason: String?) { seen["state"] = listOf(state) }
            override fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {
                seen["version"] = listOf(fireware, version, battery, showVersion1, showVersion2, showVersion3)
            }
            override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) { seen["pulse"] = listOf(pulseRate, systolic, diastolic) }
            override fun onSpo2Data(spo2: Int) { seen["spo2"] = listOf(spo2) }
            override fun onStepData(steps: Int, distance: Int, calorie: Int) { seen["steps"] = listOf(steps, distance, calorie) }
        })

        assertTrue(Application.application.setupService("EPS68", watch.address))

        assertTrue(Host.idleUntil { "version" in seen && "steps" in seen })
        assertEquals(listOf(WatchService.STATE_Connected), seen["state"])
        assertEquals(WatchService.STATE_Connected, service!!.isConnected())
        assertEquals(listOf(2, 7, 64, 1, 2, 3), seen["version"])
        assertEquals(listOf(4321, 2900, 123450), seen["steps"])
        service!!.enablePpg(true)
        assertTrue(Host.idleUntil { "pulse" in seen })
        assertEquals(listOf(66, 118, 76), seen["pulse"])
        service!!.measureSpO2()
        assertTrue(Host.idleUntil { "spo2" in seen })
        assertEquals(listOf(97), seen["spo2"])
    }

    @Test
    fun syncsHistoryForTheReportsAndReplaysLastValues() {
        val (token, userId) = Host.user("13913000001")
        val now = ((System.currentTimeMillis() + TimeZone.getDefault().rawOffset) / 1000).toInt()
        val watch = Watch("C4:7F:51:00:13:01").apply {
            steps = 900
            stepHistory += Watch.StepRecord(now - 240, 0f, 0f, 0f, 101f, 125, 82, 96, 300, 200, 9000)
            stepHistory += Watch.StepRecord(now - 120, 0f, 0f, 0f, 101f, 131, 86, 98, 600, 400, 18000)
            ppgHistory += Watch.PpgRecord(now - 180L, 1, 2, 3, 70)
            ppgHistory += Watch.PpgRecord(now - 60L, 4, 5, 6, 76)
            powerOn()
        }
        val service = bind()
        Application.application.userToken = token
        Application.application.userInfo = UserInfo(userId = userId)

        assertTrue(Application.application.setupService("EPS68", watch.address))

        val app = RuntimeEnvironment.getApplication()
        assertTrue(Host.idleUntil(30) {
            PreferencesProviderUtils.getLong(app, "def2", "ppg.history.cutoff", 0) == now - 60L &&
                app.readPref("step.history.cutoff") == "${now - 120}"
        })
        val day = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        val range = "type=1&startTime=$day%2000:00:00&endTime=$day%2023:59:59&userId=$userId"
        val ppgs = Host.call("GET", "/s-xcx/api/v5/eps/findPpgs?$range", token = token).getAsJsonObject("data")
        assertEquals(listOf(70, 76), ppgs.getAsJsonArray("voFindPpgGroups").map { it.asJsonObject.get("ppgValue").asInt })
        val vitals = Host.call("GET", "/s-xcx/api/v5/eps/findcoData?$range", token = token).getAsJsonObject("data")
        assertEquals(listOf(131L, 125L, 98L), listOf(vitals.get("maxSbp").asLong, vitals.get("minSbp").asLong, vitals.get("maxSpo2").asLong))

        // A screen that registers later gets the last values at once.
        val replayed = mutableMapOf<String, List<Number>>()
        service.registerCallback(object : WatchCallback() {
            override fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {
                replayed["version"] = listOf(version, battery)
            }
            override fun onStepData(steps: Int, distance: Int, calorie: Int) { replayed["steps"] = listOf(steps) }
        })
        assertEquals(mapOf("version" to listOf(3, 90), "steps" to listOf(900)), replayed)
    }

    @Test
    fun dropsFramesWithAWrongChecksumAndUploadsNothingWithoutAUser() {
        val (token, userId) = Host.user("13913000002")
        Application.application.userToken = token
        val now = (System.currentTimeMillis() + TimeZone.getDefault().rawOffset) / 1000
        val watch = Watch("C4:7F:51:00:13:02").apply {
            ppgHistory += Watch.PpgRecord(now - 60, 1, 2, 3, 70)
            stepHistory += Watch.StepRecord(now.toInt() - 60, 0f, 0f, 0f, 101f, 125, 82, 96, 300, 200, 9000)
            powerOn()
        }
        val service = bind()
        var spo2: Int? = null
        service.registerCallback(object : WatchCallback() {
            override fun onSpo2Data(value: Int) { spo2 = value }
        })
        assertTrue(Application.application.setupService("EPS68", watch.address))
        assertTrue(Host.idleUntil(30) { watch.received.any { it[4].toInt() == 0x53 } && service.isConnected() == WatchService.STATE_Connected })

        watch.badChecksum = true
        service.measureSpO2()
        assertFalse(Host.idleUntil(3) { spo2 != null })
        watch.badChecksum = false
        service.measureSpO2()
        assertTrue(Host.idleUntil { spo2 == 98 })

        val app = RuntimeEnvironment.getApplication()
        assertEquals(-1L, PreferencesProviderUtils.getLong(app, "def2", "ppg.history.cutoff", -1))
        assertEquals(null, app.readPref("step.history.cutoff"))
        val day = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        val range = "type=1&startTime=$day%2000:00:00&endTime=$day%2023:59:59&userId=$userId"
        assertEquals(0, Host.call("GET", "/s-xcx/api/v5/eps/findPpgs?$range", token = token).getAsJsonObject("data").getAsJsonArray("voFindPpgGroups").size())
    }

    @Test
    fun readsEachWholePpgGroupAndHandsOnEachFrameOnce() {
        val ppg = mutableListOf<Int>()
        var frames = 0
        val helper = BleWatchHelper(RuntimeEnvironment.getApplication(), null, object : BleWatchHelper.WatchCallback() {
            override fun onPpgRawData(data: IntArray) { ppg += data.toList() }
            override fun onRawData(data: ByteArray) { frames++ }
        })
        val receive = { name: String, data: ByteArray -> BleWatchHelper::class.java.getDeclaredMethod(name, ByteArray::class.java).apply { isAccessible = true }.invoke(helper, data) }
        receive("onPackage", byteArrayOf(0xAA.toByte(), 0x68, 0, 2, 0x51, 0x53))
        assertEquals(1, frames)
        receive("onPpgData", ByteArray(16).also { it[0] = 7; it[12] = 9 })
        assertEquals(listOf(7), ppg)
    }

    private fun bind() = IWatchService.Stub.asInterface(Host.bind(WatchService::class.java))
}
