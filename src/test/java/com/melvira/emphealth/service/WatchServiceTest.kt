package com.melvira.emphealth.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.melvira.emphealth.Application
import com.melvira.emphealth.Host
import com.melvira.emphealth.IWatchService
import devices.Watch
import org.junit.Assert.assertEquals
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
        var service: IWatchService? = null
        val app = RuntimeEnvironment.getApplication()
        app.bindService(Intent(app, WatchService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { service = IWatchService.Stub.asInterface(binder) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        assertTrue(Host.idleUntil { service != null })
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
}
