/*
 * Checks the self tab's battery entry. After the dialog's ok, it starts the system request to
 * exempt this package from battery optimisation; after cancel, it starts nothing. When no activity
 * resolves the per-app request, it falls back to the general optimisation list. The last test
 * marks the app exempt in the PowerManager shadow and replays a pause and resume to see the entry
 * hidden.
 */
package com.melvira.emphealth.self

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.melvira.emphealth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Job 34: the self tab's battery entry asks the system to exempt the app from battery optimisation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatteryTest {
    /**
     * Presses the given button of the most recently shown dialog.
     */
    private fun answer(button: Int) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(button).performClick()
    }

    @Test
    fun asksForTheExemption() {
        val main = selfTab("13911116201")
        val battery = main.findViewById<TextView>(R.id.battery)
        assertEquals(View.VISIBLE, battery.visibility)
        battery.performClick()
        answer(R.id.ok)
        val asked = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names this package through a package: URI.
        assertEquals(Uri.parse("package:com.melvira.emphealth"), asked.data)
    }

    @Test
    fun declinesFallsBackAndHidesOnceExempt() {
        val main = selfTab("13911116202")
        val battery = main.findViewById<TextView>(R.id.battery)
        battery.performClick()
        answer(R.id.cancel)
        assertNull(shadowOf(main).nextStartedActivity)
        // No screen takes the per-app request: the general list opens instead.
        val app = RuntimeEnvironment.getApplication()
        // From here on, starting an intent that no activity resolves fails, and only the general
        // list is registered as resolvable.
        shadowOf(app).checkActivities(true)
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(list, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatteryList" }
        })
        battery.performClick()
        answer(R.id.ok)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // Once the system exempts the app, the entry is gone on return.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pause and then resume, called by reflection as on returning to the screen, rerun the
        // check made on resume; the looper is then idled so posted work runs.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "performPause")
        ReflectionHelpers.callInstanceMethod<Unit>(main, "performResume",
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "back"))
        shadowOf(main.mainLooper).idle()
        assertEquals(View.GONE, battery.visibility)
    }
}
