/*
 * Robolectric tests for the heart-rate belt: each test powers on an emulated Belt and connects it,
 * either through Application.setupService or through the per-phone device keys read at login. They
 * then check the live measure tab, the history tab and its chart, and the resting-rate screen.
 * Server data is prepared through Host before the screens open. The resting-rate tests replace
 * RxJava's computation scheduler with a TestScheduler, so their timers move only through tick.
 * resetRx puts the default back after every test, so no later test inherits the test clock.
 */
package com.melvira.emphealth.belt

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dylan.uiparts.tabhost.TabHost
import com.github.mikephil.charting.charts.LineChart
import com.melvira.emphealth.Application
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.BindActivity
import com.melvira.emphealth.ui.DeviceActivity
import com.melvira.emphealth.ui.LoginActivity
import com.melvira.emphealth.ui.MainActivity
import com.melvira.emphealth.ui.RestrateActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.savePref
import devices.Belt
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The belt's jobs: live heart rate on the measure tab, a day's history, the resting heart rate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeltTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun measureTabShowsLiveRateZoneAndBattery() {
        Host.storeToken(Host.account("13900001401", "secret1"))
        val belt = bindBelt("C4:7F:51:00:14:01", heartRate = 150, battery = 95)
        // Zone floors 134, 146, 158, 170 and 182. A rate of 150 is at or above two floors and
        // shows level3; 190 is above all five and shows level6.
        listOf(134, 146, 158, 170, 182).forEachIndexed { i, level -> PreferencesProviderUtils.putInt(app, "def2", "section.level${i + 1}", level) }
        val view = measureView(main())
        // The rate must be both set to the belt's value and on screen.
        assertTrue(Host.idleUntil { view.text(R.id.rate) == "150" && view.findViewById<View>(R.id.rate).isShown })
        assertEquals("正在监测中...", view.text(R.id.status))
        assertEquals(R.drawable.measure_level3, view.image(R.id.level))
        assertEquals("95%", view.text(R.id.batteryLevel))
        assertEquals(R.drawable.battery4, view.image(R.id.batteryIcon))

        // The emulated belt's readings can change while it is connected, and the tab must follow
        // both new values.
        belt.heartRate = 190
        belt.battery = 40
        assertTrue(Host.idleUntil { view.text(R.id.rate) == "190" })
        assertEquals(R.drawable.measure_level6, view.image(R.id.level))
        assertEquals("40%", view.text(R.id.batteryLevel))
        assertEquals(R.drawable.battery2, view.image(R.id.batteryIcon))
    }

    @Test
    fun unbindingTheBeltShowsTheBindPanel() {
        // The belt is only powered on here; login connects it through the per-phone device keys
        // that login stores.
        Belt("C4:7F:51:00:14:02").powerOn()
        val main = login("13900001402", "C4:7F:51:00:14:02")
        val view = measureView(main)
        assertTrue(Host.idleUntil { view.text(R.id.status) == "正在监测中..." })
        assertEquals(View.GONE, view.findViewById<View>(R.id.bindPanel).visibility)

        tab(main, 4)
        main.findViewById<View>(R.id.device).performClick()
        val device = Host.next(main) as DeviceActivity
        // Unbinding in the device screen must reach the measure tab of the main screen, which is
        // still open, and bring back its bind panel.
        device.findViewById<View>(R.id.unbind).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.bindPanel).visibility)
        assertEquals("未设置设备", view.text(R.id.status))
        view.findViewById<View>(R.id.bind).performClick()
        assertEquals(BindActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun historyTabShowsTheDayAndSteps() {
        val token = Host.account("13900001501", "secret1")
        // Today's local midnight in milliseconds.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Three readings today at 1:00, 1:01 and 1:02 (60, 120, 90), and two on the previous day
        // at 22:00 and 23:00 (100, 110). Today: lowest 60, highest 120, average 90. Previous day:
        // 100, 110, average 105.
        val ecgs = listOf(today + 3_600_000 to 60, today + 3_660_000 to 120, today + 3_720_000 to 90, today - 7_200_000 to 100, today - 3_600_000 to 110)
            .joinToString(",") { """{"time":${it.first},"heart":${it.second}}""" }
        // Uploads the readings for the belt's address before the app starts, so the history tab
        // has data to load.
        Host.call("POST", "/s-xcx/api/v4/ecg/addWxEcgs", """{"equMac":"C4:7F:51:00:15:01","equName":"RecoveryPlusH1","userId":0,"ecgs":[$ecgs]}""", token)
        Host.storeToken(token)
        // The token is stored before the belt is bound, as main requires.
        bindBelt("C4:7F:51:00:15:01")
        val main = main()
        tab(main, 1)
        val date = main.findViewById<TextView>(R.id.date)
        val chart = main.findViewById<LineChart>(R.id.chart)
        assertTrue(Host.idleUntil { main.findViewById<View>(R.id.waiting).visibility == View.GONE })
        assertEquals(day(today), date.text.toString())
        assertEquals(listOf("60", "120", "90"), listOf(main.text(R.id.lowest), main.text(R.id.highest), main.text(R.id.average)))
        assertEquals(listOf(60f, 120f, 90f), chart.data.getDataSetByIndex(0).entries.map { it.y })
        // The chart's single limit line sits at the day's average, 90.
        assertEquals(90f, chart.axisLeft.limitLines.single().limit)
        // Today is the newest day, so the next-day arrow is hidden but keeps its space.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.nextDay).visibility)
        // A point at the chart's top edge gets its marker below it, one at the bottom edge above it.
        val marker = chart.marker!!.apply { refreshContent(chart.data.getDataSetByIndex(0).getEntryForIndex(1), null) }
        assertEquals(0f, marker.getOffsetForDrawingAtPoint(10f, 1f).y)
        assertEquals(-(marker as View).height.toFloat(), marker.getOffsetForDrawingAtPoint(10f, chart.height - 1f).y)

        main.findViewById<View>(R.id.prevDay).performClick()
        assertTrue(Host.idleUntil { main.text(R.id.highest) == "110" })
        assertEquals(day(today - 86_400_000), date.text.toString())
        assertEquals(listOf("100", "105"), listOf(main.text(R.id.lowest), main.text(R.id.average)))
        // Two entries, the previous day's two readings.
        assertEquals(2, chart.data.entryCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nextDay).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.nothing).visibility)

        main.findViewById<View>(R.id.nextDay).performClick()
        assertTrue(Host.idleUntil { main.text(R.id.highest) == "120" })
        assertEquals(day(today), date.text.toString())
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.nextDay).visibility)
    }

    @Test
    fun historyOfAnEmptyDayShowsNothingAndAnExpiredTokenGoesToLogin() {
        val token = Host.account("13900001502", "secret1")
        Host.storeToken(token)
        bindBelt("C4:7F:51:00:15:02")
        val main = main()
        tab(main, 1)
        assertTrue(Host.idleUntil { main.findViewById<View>(R.id.waiting).visibility == View.GONE })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nothing).visibility)
        // An empty day shows the nothing view and 0 as the highest rate.
        assertEquals("0", main.text(R.id.highest))

        // Cancelling the account invalidates the stored token. The next history request, made by
        // the previous-day arrow, must open login, finish main and hide the waiting view again.
        Host.call("PUT", "/s-user/api/v2/user/cancellation", """{"code":"","userName":"A13900001502","userPass":"secret1"}""", token)
        main.findViewById<View>(R.id.prevDay).performClick()
        assertTrue(Host.idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
        assertEquals(View.GONE, main.findViewById<View>(R.id.waiting).visibility)
    }

    @Test
    fun measureTabLetsGoOfTheServiceWhenClosedBeforeItConnects() {
        // Counts bound connections first. Adding the measure fragment and removing it with no
        // idling in between must leave the count unchanged.
        val bound = shadowOf(app).boundServiceConnections.size
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val measure = BeltMeasureFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, measure).commitNow()
        activity.supportFragmentManager.beginTransaction().remove(measure).commitNow()
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun restingRateIsMeasuredStoredAndZonesRecomputed() {
        // A steady 64 beats per minute.
        Belt("C4:7F:51:00:16:01", heartRate = 64).powerOn()
        val rest = restrate(login("13900001601", "C4:7F:51:00:16:01"))
        val clock = clock()
        start(rest, clock)
        assertEquals("64", rest.text(R.id.rate))
        // The second already passed in start plus these 59 make 60, which ends the measurement.
        tick(clock, 59)
        assertEquals("您的静息心率：64", rest.text(R.id.rateResult))
        assertEquals("开始测量", rest.text(R.id.start))
        assertEquals("设置已生效！", toast())
        assertEquals(64, PreferencesProviderUtils.getInt(app, "def2", "rate.rest", 0))
        // Max 195, rest 64: each zone starts at rest + (max - rest) × 50 … 90 % - 1.
        assertEquals(listOf(128, 141, 154, 167, 180), (1..5).map { PreferencesProviderUtils.getInt(app, "def2", "section.level$it", 0) })
    }

    @Test
    fun restingRateWithoutSamplesFailsAndLeavingMidwayAsksFirst() {
        // A rate of 0, so the measurement collects no samples.
        Belt("C4:7F:51:00:16:02", heartRate = 0).powerOn()
        val rest = restrate(login("13900001602", "C4:7F:51:00:16:02"))
        val clock = clock()
        start(rest, clock)
        tick(clock, 10)
        // Back while a measurement runs asks first, and cancel keeps the screen open.
        rest.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("静息心率测量未完成，是否退出？", dialog.findViewById<TextView>(com.dylan.uiparts.R.id.content).text)
        dialog.findViewById<View>(R.id.cancel).performClick()
        assertFalse(rest.isFinishing)

        // 1 + 10 + 49 = 60 seconds, so the measurement ends and fails. The stored resting rate
        // reads 75, not a result of this run.
        tick(clock, 49)
        assertEquals("静息心率监测失败！", toast())
        assertEquals(75, PreferencesProviderUtils.getInt(app, "def2", "rate.rest", 0))
        // With no measurement running, back closes the screen without asking.
        rest.onBackPressed()
        assertTrue(rest.isFinishing)
    }

    /**
     * Powers on the belt, then retries setupService on each idle pass until it returns true.
     */
    private fun bindBelt(address: String, heartRate: Int = 72, battery: Int = 80) = Belt(address, heartRate, battery).also {
        it.powerOn()
        assertTrue(Host.idleUntil { Application.application.setupService("RecoveryPlusH1", address) })
    }

    /** The main screen, for the user whose token is stored (before the belt is bound: the app caches the token). */
    private fun main() = (Host.launch() as MainActivity).also { shadowOf(it).clearNextStartedActivities() }

    /** Logs in on the login screen as a user with a profile, who bound the belt at [belt] before. */
    private fun login(phone: String, belt: String): MainActivity {
        val token = Host.account(phone, "secret1")
        // Gives the account a birth and a nickname, so the login below reaches main.
        Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo", """{"birth":"1985-01-01","sex":"男","nickname":"N"}""", token)
        // Per-phone device keys, from which login connects the belt.
        app.savePref("device.name_$phone", "RecoveryPlusH1")
        app.savePref("device.bssid_$phone", belt)
        // Drops the screens started at login, so later checks of started screens see only new
        // ones.
        return Host.logIn(phone).also { shadowOf(it).clearNextStartedActivities() }
    }

    private fun tab(main: MainActivity, index: Int) {
        main.findViewById<TabHost>(R.id.tabhost).currentTab = index
        // Switching tabs queues work on the main looper, and idle runs it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun measureView(main: MainActivity): View {
        // Runs pending fragment transactions first. The measure container must hold exactly one
        // child fragment, or single throws.
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.measure)!!.childFragmentManager.fragments.single().requireView()
    }

    /** Self tab → rest → the resting-rate screen, once the belt is connected. */
    private fun restrate(main: MainActivity): RestrateActivity {
        tab(main, 4)
        main.findViewById<View>(R.id.rest).performClick()
        val rest = Host.next(main) as RestrateActivity
        // Waits until the start button is enabled.
        assertTrue(Host.idleUntil { rest.findViewById<View>(R.id.start).isEnabled })
        return rest
    }

    /** Takes over the timers' clock (RxJava's computation scheduler) from now on. */
    private fun clock() = TestScheduler().also { scheduler -> RxJavaPlugins.setComputationSchedulerHandler { scheduler } }

    /** Starts the measurement and lets its first second pass (the countdown subscribes on another thread). */
    private fun start(rest: RestrateActivity, clock: TestScheduler) {
        rest.findViewById<View>(R.id.start).performClick()
        // Fires due timer actions on every pass until the start button shows 59, the countdown's
        // first value.
        assertTrue(Host.idleUntil { clock.triggerActions(); rest.text(R.id.start).contains("59") })
        tick(clock, 1)
    }

    /** Lets [seconds] pass on the timers and on the main looper, where the belt beats. */
    private fun tick(clock: TestScheduler, seconds: Int) = repeat(seconds) {
        // One second at a time keeps the Rx timers and the belt beats posted on the looper in
        // step.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    /**
     * Reads the text view inside the toast's custom layout; a toast without a view makes this
     * throw.
     */
    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()

    /**
     * Formats in the default locale and time zone, the same way the date label it is compared with
     * is expected to be formatted.
     */
    private fun day(ms: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(ms)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The resource id the drawable was created from, so icons are compared by resource.
     */
    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
}
