/*
 * Exercises the main screen's tab at index 3 and the two screens it opens for the five zones and
 * the aerobic range, each test on a freshly registered account. Values are entered through type,
 * which presses Done. Each clamped result is then read back from the view and from the def2 store
 * via rate and zones. The last test also binds a simulated belt and reaches the bound
 * RatebeltService by reflection. It drives that service's voice prompts with an RxJava
 * TestScheduler installed as the computation scheduler, which resetRx removes after every test.
 */
package com.melvira.emphealth.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.SoundPool
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dylan.uiparts.checkbox.SwitchButton
import com.dylan.uiparts.tabhost.TabHost
import com.melvira.emphealth.Application
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.ui.AerobicsActivity
import com.melvira.emphealth.ui.MainActivity
import com.melvira.emphealth.ui.Section5Activity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.readPref
import devices.Belt
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The settings tab: maximum and resting heart rate, the five zones, the aerobic range and its voice prompts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeartRateSettingsTest {
    /**
     * Fetched once per test instance; JUnit creates a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun autoMaxRateComesFromAgeAndSex() {
        val token = Host.account("13900001701", "secret1")
        // Born 40 years and one month ago, so the age is 40 whatever today's date is.
        val birth = Calendar.getInstance().apply { add(Calendar.YEAR, -40); add(Calendar.MONTH, -1) }
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(birth.time)
        Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo", """{"birth":"$day","sex":"女","nickname":"N","height":165,"weight":55.0,"sbp":120,"dbp":80}""", token)
        val main = Host.logIn("13900001701")
        tab(main, 3)

        main.findViewById<View>(R.id.autoCalc).performClick()
        // Female, 40 years: 206 - 0.88 × 40 = 170; zones at 75 + 95 × 50 … 90 % - 1.
        assertEquals("170", main.text(R.id.maxRate))
        assertFalse(main.findViewById<View>(R.id.maxRate).isEnabled)
        assertEquals(170, rate("rate.max"))
        // Rest 75 and max 170 give a reserve of 95: the 50% bound is 75 + 47.5 − 1 = 121.5, shown
        // as 121, and the 90% bound is 75 + 85.5 − 1 = 159.5, shown as 159.
        assertEquals(listOf(121, 131, 140, 150, 159), zones())
        assertEquals("设置已生效！", toast())
    }

    @Test
    fun typedRatesAreClampedAndAutoWithoutBirthAsksForTheProfile() {
        // No profile update is made, so this account has no birth date.
        val main = main("13900001702")
        tab(main, 3)
        main.findViewById<View>(R.id.autoCalc).performClick()
        assertEquals("请先设置个人信息！", toast())
        // The default maximum 195 stays in place after the refused automatic calculation.
        assertEquals("195", main.text(R.id.maxRate))
        main.findViewById<View>(R.id.autoCalc).performClick()

        // 260 is cut to the upper limit 250, and the zones follow from a reserve of 175: 75 + 87.5
        // − 1 = 161.5 gives 161, and 75 + 157.5 − 1 = 231.5 gives 231.
        main.type(R.id.maxRate, "260")
        assertEquals("250", main.text(R.id.maxRate))
        assertEquals(250, rate("rate.max"))
        assertEquals(listOf(161, 179, 196, 214, 231), zones())
        assertEquals("设置已生效！", toast())
        // The resting rate is held between 50 and one below the maximum: 30 becomes 50, and with
        // the maximum at 250, 300 becomes 249.
        main.type(R.id.restRate, "30")
        assertEquals("50", main.text(R.id.restRate))
        main.type(R.id.restRate, "300")
        assertEquals("249", main.text(R.id.restRate))
        assertEquals(249, rate("rate.rest"))
        // Typed without Done: applied 3 s later.
        main.findViewById<EditText>(R.id.maxRate).setText("100")
        // 100 lies below the resting rate of 249, and the value that ends up shown is 250.
        assertTrue(Host.idleUntil { main.text(R.id.maxRate) == "250" })
        main.findViewById<EditText>(R.id.restRate).setText("")
        // An emptied field falls back to the default resting rate of 75.
        assertTrue(Host.idleUntil { main.text(R.id.restRate) == "75" })
        assertEquals(75, rate("rate.rest"))
    }

    @Test
    fun zoneBoundsStayBetweenTheirNeighboursAndAreStored() {
        val main = main("13900001801")
        tab(main, 3)
        // The zones screen starts from the defaults, max 195 and rest 75; a reserve of 120 gives
        // bounds from 75 + 60 − 1 = 134 up to 75 + 108 − 1 = 182.
        main.findViewById<View>(R.id.section5).performClick()
        val zones = Host.next(main) as Section5Activity
        assertEquals("静息心率：75次/分钟", zones.text(R.id.restRate))
        assertEquals(listOf("134", "146", "158", "170", "182", "195"), listOf(1, 2, 3, 4, 5).map { zones.text(minId(it)) } + zones.text(R.id.section5Max))

        // A zone's lower bound stays one below the next zone's: 200 in zone 3 becomes 169 because
        // zone 4 starts at 170, and zone 2's upper bound follows to 169.
        zones.type(minId(3), "200")
        assertEquals("169", zones.text(minId(3)))
        assertEquals("169", zones.text(R.id.section2Max))
        assertEquals("设置已生效！", toast())
        // Zone 1 cannot drop below rest + 1 = 76 and zone 5 cannot exceed max − 1 = 194; zone 2's
        // 140 fits between 76 and 169, so it stays.
        zones.type(minId(1), "10")
        zones.type(minId(5), "300")
        zones.type(minId(2), "140")
        assertEquals(listOf("76", "140", "169", "170", "194"), (1..5).map { zones.text(minId(it)) })
        assertEquals("194", zones.text(R.id.section4Max))
        // The def2 store holds the same five values under section.level1 to section.level5.
        assertEquals(listOf(76, 140, 169, 170, 194), zones())
    }

    @Test
    fun aerobicRangeIsClampedStoredAndPromptsFollowTheRate() {
        Host.storeToken(Host.account("13900001901", "secret1"))
        val belt = Belt("C4:7F:51:00:19:01", heartRate = 120).apply { powerOn() }
        // The service setup is retried on each idle pass until it reports true.
        assertTrue(Host.idleUntil { Application.application.setupService("RecoveryPlusH1", "C4:7F:51:00:19:01") })
        // The instance is needed later for its private soundPool.
        val service = beltService()
        val main = (Host.launch() as MainActivity).also { shadowOf(it).clearNextStartedActivities() }
        assertTrue(Host.idleUntil { service.binder.isConnected() == RatebeltService.STATE_Connected })
        tab(main, 3)
        main.findViewById<View>(R.id.sections).performClick()
        val aerobics = Host.next(main) as AerobicsActivity
        // The minimum cannot go below 111 and the maximum is cut to 250; both the field and its
        // BPM label show the clamped value.
        aerobics.type(R.id.minValue, "100")
        assertEquals("111", aerobics.text(R.id.minValue))
        assertEquals("111BPM", aerobics.text(R.id.minValue2))
        aerobics.type(R.id.maxValue, "300")
        assertEquals("250BPM", aerobics.text(R.id.maxValue2))
        aerobics.type(R.id.minValue, "130")
        aerobics.type(R.id.maxValue, "150")
        // The range is stored as strings in the plain preferences.
        assertEquals("130" to "150", app.readPref("aerobics.min") to app.readPref("aerobics.max"))
        aerobics.onBackPressed()
        assertTrue(aerobics.isFinishing)

        // Installed only at this point, so the screens above ran on the real computation
        // scheduler; advancing this clock drives the prompt timer.
        val clock = TestScheduler().also { scheduler -> RxJavaPlugins.setComputationSchedulerHandler { scheduler } }
        main.findViewById<SwitchButton>(R.id.voice).performClick()
        val sounds = shadowOf(RatebeltService::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(service) as SoundPool)
        // With the range at 130–150, the rate 120 is below it, 140 inside it and 160 above it,
        // each tied to its own prompt.
        for ((heartRate, prompt) in listOf(120 to R.raw.slow, 140 to R.raw.normal, 160 to R.raw.fast)) {
            belt.heartRate = heartRate
            // Two seconds of main-looper time let the belt's new rate reach the service before the
            // record of played sounds is cleared.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
            sounds.clearPlayed()
            // The clock moves one second per pass until any prompt plays, and then the expected
            // one is checked.
            assertTrue(Host.idleUntil { clock.advanceTimeBy(1, TimeUnit.SECONDS); listOf(R.raw.slow, R.raw.normal, R.raw.fast).any { sounds.wasResourcePlayed(it) } })
            assertTrue("$heartRate", sounds.wasResourcePlayed(prompt))
        }
        // Below 110 the prompt stays silent.
        belt.heartRate = 100
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        sounds.clearPlayed()
        // 31 seconds of scheduler time must pass with no prompt at all.
        clock.advanceTimeBy(31, TimeUnit.SECONDS)
        assertFalse(listOf(R.raw.slow, R.raw.normal, R.raw.fast).any { sounds.wasResourcePlayed(it) })
    }

    private fun main(phone: String): MainActivity {
        // Storing a fresh account's token lets the launch open on the main screen; activities it
        // starts at launch are discarded.
        Host.storeToken(Host.account(phone, "secret1"))
        return (Host.launch() as MainActivity).also { shadowOf(it).clearNextStartedActivities() }
    }

    private fun tab(main: MainActivity, index: Int) {
        // Clears the started activities, so that Host.next in a test sees only what the tab opens.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<TabHost>(R.id.tabhost).currentTab = index
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The service instance that the app bound (the binder is its inner stub). */
    private fun beltService(): RatebeltService {
        val binder = Host.bind(RatebeltService::class.java)
        // this$0 is the hidden field through which an inner class instance holds its outer
        // instance.
        return binder.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(binder) as RatebeltService
    }

    /** Types [value] and presses Done, as the keyboard does. */
    private fun Activity.type(id: Int, value: String) {
        // Focus comes first and Done is sent via onEditorAction; the main looper then runs, so the
        // clamped value is in place before any assertion.
        findViewById<EditText>(id).apply { requestFocus(); setText(value); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Maps zones 1 to 5 to their lower-bound fields; any other number throws.
     */
    private fun minId(zone: Int) = listOf(R.id.section1Min, R.id.section2Min, R.id.section3Min, R.id.section4Min, R.id.section5Min)[zone - 1]
    private fun rate(key: String) = PreferencesProviderUtils.getInt(app, "def2", key, 0)
    private fun zones() = (1..5).map { rate("section.level$it") }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Expects a custom toast layout and throws if the latest toast has none.
     */
    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()
}
