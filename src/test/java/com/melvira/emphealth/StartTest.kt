/*
 * Covers two starts from the launcher, told apart by the stored login token. With no token the app
 * reaches the login screen. With the token of a freshly registered account it reaches the main
 * screen, with its first tab and the measure view showing.
 */
package com.melvira.emphealth

import com.melvira.emphealth.ui.LoginActivity
import com.melvira.emphealth.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the launcher activity under Robolectric, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startsFromLauncher() {
        val reached = Host.launch()
        println("Reached: ${reached?.javaClass?.name}")
        assertTrue(reached is LoginActivity)
    }

    @Test
    fun knownTokenOpensMeasureTab() {
        Host.storeToken(Host.account("13900000001", "secret1"))
        val main = Host.launch() as MainActivity
        val tabs = main.findViewById<com.dylan.uiparts.tabhost.TabHost>(R.id.tabhost)
        // Tab 0 must be the current one at start, and isShown is true only if every ancestor of
        // the view is visible too.
        assertEquals(0, tabs.currentTab)
        assertTrue(main.findViewById<android.view.View>(R.id.measure).isShown)
    }
}
