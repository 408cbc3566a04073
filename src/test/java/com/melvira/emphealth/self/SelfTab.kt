package com.melvira.emphealth.self

import android.bluetooth.BluetoothAdapter
import android.widget.TextView
import com.dylan.uiparts.tabhost.TabHost
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** A user with a profile logs in on the login screen and opens the self tab; returns the main screen. */
internal fun selfTab(phone: String): MainActivity {
    val token = Host.account(phone, "secret1")
    Host.call("POST", "/s-xcx/api/v4/app/checkWxInfo", """{"phoneNumber":"$phone"}""", token)
    Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo",
        """{"birth":"1990-01-01","sex":"男","height":175,"weight":70.0,"nickname":"U$phone"}""", token)
    val main = Host.logIn(phone)
    // The prompt to turn Bluetooth on, which the main screen opens, is set aside.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivity.action)
    main.findViewById<TabHost>(R.id.tabhost).tabWidget.getChildAt(4).performClick()
    Host.idleUntil { main.findViewById<TextView>(R.id.feedback)?.isShown == true }
    return main
}
