package com.melvira.emphealth.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.melvira.emphealth.Application
import com.melvira.emphealth.Host
import com.melvira.emphealth.IRatebeltCallback
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.model.UserInfo
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import devices.Belt
import devices.Watch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The belt's service path: the stand-in belt set up as the bind screen does, then its readings. */
@RunWith(RobolectricTestRunner::class)
class RatebeltServiceTest {
    @Test
    fun connectsAndReportsHeartRateAndBattery() {
        Belt("C4:7F:51:00:00:01", heartRate = 72, battery = 80).powerOn()
        val service = bind()
        val states = mutableListOf<Int>()
        var reading: Pair<Int, Int>? = null
        service!!.registerCallback(object : IRatebeltCallback.Stub() {
            override fun onConnectChanged(state: Int, reason: String?) { states.add(state) }
            override fun onDeviceChanged(heartrate: Int, battery: Int) { reading = heartrate to battery }
        })

        assertTrue(Application.application.setupService("RecoveryPlusH1", "C4:7F:51:00:00:01"))

        assertTrue(Host.idleUntil { reading != null })
        assertEquals(RatebeltService.STATE_Connected, states.last())
        assertEquals(RatebeltService.STATE_Connected, service!!.isConnected())
        assertEquals(72 to 80, reading)
    }

    @Test
    fun uploadsEachTwentySamplesFoundByTheBeltHistory() {
        val (token, userId) = Host.user("13912000001")
        Belt("C4:7F:51:00:12:01", heartRate = 88).powerOn()
        val service = bind()
        Application.application.userToken = token
        Application.application.userInfo = UserInfo(userId = userId)

        assertTrue(Application.application.setupService("RecoveryPlusH1", "C4:7F:51:00:12:01"))

        val day = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        val history = { Host.call("GET", "/s-xcx/api/v4/ecg/findEcgsByDate?date=$day&userId=$userId", token = token).getAsJsonObject("data") }
        assertTrue(Host.idleUntil(60) { history().getAsJsonArray("ecgs").size() > 0 })
        val ecgs = history().getAsJsonArray("ecgs")
        assertEquals(20, ecgs.size())
        assertTrue(ecgs.all { it.asJsonArray[1].asString == "88" })
        assertEquals(88f, history().get("avgValue").asFloat)
    }

    @Test
    fun reconnectsByItselfWhenTheBeltComesBackAndUploadsAgain() {
        val (token, userId) = Host.user("13912000004")
        val belt = Belt("C4:7F:51:00:12:04", heartRate = 75).apply { powerOn() }
        val service = bind()
        val states = mutableListOf<Int>()
        service.registerCallback(object : IRatebeltCallback.Stub() {
            override fun onConnectChanged(state: Int, reason: String?) { states.add(state) }
            override fun onDeviceChanged(heartrate: Int, battery: Int) {}
        })
        Application.application.userToken = token
        Application.application.userInfo = UserInfo(userId = userId)
        assertTrue(Application.application.setupService("RecoveryPlusH1", belt.address))
        val day = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        val uploaded = { Host.call("GET", "/s-xcx/api/v4/ecg/findEcgsByDate?date=$day&userId=$userId", token = token).getAsJsonObject("data").getAsJsonArray("ecgs").size() }
        assertTrue(Host.idleUntil(60) { uploaded() >= 20 })

        // Off for longer than a connection attempt lasts: the drop, then the failed attempt, each followed by a new one.
        belt.powerOff()
        states.clear()
        assertTrue(Host.idleUntil(30) { states.count { it == RatebeltService.STATE_Failed } >= 2 && service.isConnected() == RatebeltService.STATE_Connecting })
        val before = uploaded()
        belt.powerOn()
        assertTrue(Host.idleUntil { service.isConnected() == RatebeltService.STATE_Connected })
        assertTrue(Host.idleUntil(60) { uploaded() >= before + 20 })
    }

    @Test
    fun reportsWhyItCannotConnectAndIgnoresOtherNotifications() {
        val service = bind()
        assertTrue(Application.application.setupService("", ""))
        assertEquals("未设置设备", service.lastError())

        // A device without the heart-rate service.
        Watch("C4:7F:51:00:12:02").powerOn()
        assertTrue(Application.application.setupService("RecoveryPlusH1", "C4:7F:51:00:12:02"))
        assertTrue(Host.idleUntil { service.lastError() == "设备不匹配" })
        assertEquals(RatebeltService.STATE_Failed, service.isConnected())

        val belt = Belt("C4:7F:51:00:12:03", heartRate = 90).apply { size = 5; powerOn() }
        assertTrue(Application.application.setupService("RecoveryPlusH1", belt.address))
        assertTrue(Host.idleUntil { service.isConnected() == RatebeltService.STATE_Connected })
        Host.idleUntil(3) { false }
        assertEquals(0, service.heartbeat())
        assertEquals(0, service.battery())
    }

    @Test
    fun retriesAConnectionAttemptThatThrows() {
        val belt = Belt("C4:7F:51:00:12:05", heartRate = 70).apply { powerOn() }
        shadowOf(belt.device).setGattConnectionInterceptor { throw IllegalStateException("no stack") }
        val service = bind()
        assertTrue(Application.application.setupService("RecoveryPlusH1", belt.address))
        assertTrue(Host.idleUntil { service.lastError() == "no stack" })
        belt.powerOn()
        assertTrue(Host.idleUntil { service.isConnected() == RatebeltService.STATE_Connected })
    }

    @Test
    fun releasesTheBeltWhenDestroyed() {
        val belt = Belt("C4:7F:51:00:12:06").apply { powerOn() }
        bind()
        val app = RuntimeEnvironment.getApplication()
        PreferencesProviderUtils.putString(app, "def2", RatebeltService.Cfg_DeviceName, "RecoveryPlusH1")
        PreferencesProviderUtils.putString(app, "def2", RatebeltService.Cfg_DeviceBssid, belt.address)
        val controller = Robolectric.buildService(RatebeltService::class.java).create()
        assertTrue(Host.idleUntil { controller.get().binder.isConnected() == RatebeltService.STATE_Connected })
        controller.destroy()
        Host.idleUntil(5) { false }
        assertFalse(belt.connected)
    }

    private fun bind() = IRatebeltService.Stub.asInterface(Host.bind(RatebeltService::class.java))
}
