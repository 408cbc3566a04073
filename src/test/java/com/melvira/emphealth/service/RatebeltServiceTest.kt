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
import devices.Belt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The belt's service path: the stand-in belt set up as the bind screen does, then its readings. */
@RunWith(RobolectricTestRunner::class)
class RatebeltServiceTest {
    @Test
    fun connectsAndReportsHeartRateAndBattery() {
        Belt("C4:7F:51:00:00:01", heartRate = 72, battery = 80).powerOn()
        var service: IRatebeltService? = null
        val app = RuntimeEnvironment.getApplication()
        app.bindService(Intent(app, RatebeltService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { service = IRatebeltService.Stub.asInterface(binder) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        assertTrue(Host.idleUntil { service != null })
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
}
