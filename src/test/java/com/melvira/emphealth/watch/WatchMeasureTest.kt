/*
 * Drives the measure tab of MainActivity against a Watch object whose fields (pulse, pressure,
 * steps and so on) the app reads over its connection, and checks what each dashboard tile and
 * measurement screen shows. Every test first calls dashboard, which sets up the account, profile
 * and optionally server firmware and logs in with the watch. From there, opened and screen turn a
 * panel click into a running activity. Timed flows install the shared TestScheduler as RxJava's
 * computation scheduler and move it with run, so countdowns advance in step with the main looper;
 * resetRx undoes that after each test. Commands the app sent to the watch are checked through
 * Watch.received by the command byte at index 4 and its argument at index 5.
 */
package com.melvira.emphealth.watch

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.MainActivity
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import devices.Watch
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.TimeUnit

/** The watch's dashboard on the measure tab and the measurements it opens, with the watch stand-in. */
@RunWith(RobolectricTestRunner::class)
class WatchMeasureTest {
    /**
     * Shared virtual clock for Rx timers; it only takes effect once a test installs it as the
     * computation scheduler handler, and run advances it in 100 ms slices.
     */
    private val clock = TestScheduler()
    /**
     * Set by dashboard and read by charts and the ECG signal query, so dashboard must run before
     * either of them.
     */
    private lateinit var token: String

    /**
     * Removes the scheduler handler that oneClick and record install, so later tests in the same
     * JVM get the normal Rx schedulers again.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun dashboardShowsWatchValuesAndOpensPanelsOnlyWhileConnected() {
        val app = RuntimeEnvironment.getApplication()
        // This watch sets no ECG rate, so the ecg tile falls back to this stored value and shows
        // "70 BPM".
        app.savePref("hrData", 70)
        val watch = Watch("C4:7F:51:00:13:01").apply {
            pulse = 66; systolic = 118; diastolic = 76; steps = 4321; calories = 123450
            altitude = 35f; pressure = 101.3f; unprompted = true; version = 6
        }
        // Server firmware 8 is newer than the watch's version 6, so the app sets the newVersion
        // pref to "true" and shows the update banner.
        val main = dashboard("13913000001", watch, firmware = 8)
        assertTrue(Host.idleUntil { main.text(R.id.ppg) == "66 BPM" && main.text(R.id.stepCount) == "4321" })
        assertTrue(Host.idleUntil { app.readPref("newVersion") == "true" })
        assertEquals("118/76mmHg", main.text(R.id.bp))
        // 123450 calories from the watch show as 123.45, so the tile divides by 1000.
        assertEquals("123.45 KCal", main.text(R.id.calorie))
        // A pressure of 101.3 from the watch shows with no decimals, as 101.
        assertEquals("101 kPa", main.text(R.id.ap))
        assertEquals("35 m", main.text(R.id.gps))
        assertEquals("70 BPM", main.text(R.id.ecg))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.newVersion2).visibility)
        // While the watch is connected, a panel click starts its screen, and opened returns that
        // intent.
        assertEquals(WatchPpgActivity::class.java.name, opened(main, R.id.ppgPanel)?.component?.className)

        // Once the watch drops, the status text changes, the banner hides, and the loop checks
        // that none of the five panels starts anything.
        watch.powerOff()
        assertTrue(Host.idleUntil { main.text(R.id.deviceStatus) == "未连接" })
        assertEquals(View.GONE, main.findViewById<View>(R.id.newVersion2).visibility)
        for (panel in listOf(R.id.oneClick, R.id.ppgPanel, R.id.ecgPanel, R.id.bpPanel, R.id.spo2Panel)) {
            assertNull(opened(main, panel))
        }
    }

    @Test
    fun dashboardHidesTheUpdateBannerWhenTheServerFirmwareIsNotNewer() {
        val app = RuntimeEnvironment.getApplication()
        app.savePref("newVersion", "true")
        // The server firmware 8 equals the watch's version 8, so the pref stored as "true" is
        // reset to "false" and the banner stays hidden.
        val main = dashboard("13913000008", Watch("C4:7F:51:00:13:08").apply { version = 8 }, firmware = 8)
        assertTrue(Host.idleUntil { app.readPref("newVersion") == "false" })
        assertEquals(View.GONE, main.findViewById<View>(R.id.newVersion2).visibility)
    }

    @Test
    fun oneClickMeasuresSpo2ThenEcgAndShowsAll() {
        val watch = Watch("C4:7F:51:00:13:02").apply { pulse = 68; ecgRate = 73; spo2 = 96; altitude = 12f; pressure = 99.6f }
        val all = screen(dashboard("13913000002", watch), R.id.oneClick)
        val start = all.get().findViewById<TextView>(R.id.start)
        // The scheduler is installed after the screen is built, so only timers created from the
        // start click onward run on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        start.performClick()
        // One second in, the button shows a countdown ending in 秒 in place of its label.
        run(1)
        assertTrue(start.text.endsWith("秒"))
        // Another 31 seconds finishes the run: the label comes back, and command 0x12 with
        // argument 1 has reached the watch.
        run(31)
        assertEquals("开始测量", start.text)
        assertTrue(watch.sent(0x12, 1))
        assertEquals("68 BPM", all.get().text(R.id.ppg))
        assertEquals("73 BPM", all.get().text(R.id.ecg))
        assertEquals("120/80mmHg", all.get().text(R.id.bp))
        assertEquals("96 %", all.get().text(R.id.spo2))
        // A pressure of 99.6 rounds to 100 here, just as 101.3 showed as 101 on the dashboard.
        assertEquals("100 kPa", all.get().text(R.id.ap))
        assertEquals("12 m", all.get().text(R.id.gps))
        // The measured pulse 68 replaces the stored hrData preference, which is read back as a
        // string.
        assertEquals("68", all.get().readPref("hrData"))
        all.pause().stop().destroy()
        // Closing the screen sends command 0x12 with argument 0. The wait lasts until the last
        // frame's command byte is 0x12, and only then is its argument checked.
        Host.idleUntil { watch.received.last()[4].toInt() == 0x12 }
        assertTrue(watch.received.last().let { it[4].toInt() == 0x12 && it[5].toInt() == 0 })
    }

    @Test
    fun ppgShowsPulseZoneStepsAndWaveUntilLeft() {
        // A distance of 2500 shows as 2.50km and 12345 calories as 12.35千卡, so both are divided by
        // 1000.
        val watch = Watch("C4:7F:51:00:13:03").apply { pulse = 66; steps = 5000; distance = 2500; calories = 12345 }
        val ppg = screen(dashboard("13913000003", watch), R.id.ppgPanel)
        val screen = ppg.get()
        assertTrue(Host.idleUntil { screen.text(R.id.rate) == "66" })
        // A pulse of 66 picks the lowest zone image, measure_level1; raising it to 190 later moves
        // it to measure_level6.
        assertEquals(R.drawable.measure_level1, shadowOf(screen.findViewById<ImageView>(R.id.level).drawable).createdFromResId)
        assertEquals("5000步", screen.text(R.id.steps))
        assertEquals("2.50km", screen.text(R.id.distance))
        assertEquals("12.35千卡", screen.text(R.id.calorie))
        // The heartbeat drawable is set asynchronously, so its resource id is polled.
        assertTrue(Host.idleUntil { shadowOf(screen.findViewById<ImageView>(R.id.heartbeat).drawable).createdFromResId == R.drawable.heartbeat })
        watch.pulse = 190
        assertTrue(Host.idleUntil { screen.text(R.id.rate) == "190" })
        assertEquals(R.drawable.measure_level6, shadowOf(screen.findViewById<ImageView>(R.id.level).drawable).createdFromResId)
        ppg.pause().stop().destroy()
        // Leaving the PPG screen leaves command 0x21 with argument 0 as the last frame sent.
        Host.idleUntil { watch.received.last()[4].toInt() == 0x21 }
        assertTrue(watch.received.last().let { it[4].toInt() == 0x21 && it[5].toInt() == 0 })
    }

    @Test
    fun ecgRecordsUploadsAndLinksTheReport() {
        val watch = Watch("C4:7F:51:00:13:04").apply { pulse = 64; ecgRate = 71 }
        val phone = "13913000004"
        // record runs the whole measurement and waits for the upload, so the note and the report
        // link are already set here.
        val ecg = record(dashboard(phone, watch))
        assertTrue(ecg.text(R.id.awe_note_tv).startsWith("上传成功"))
        assertEquals(View.VISIBLE, ecg.findViewById<View>(R.id.toReport).visibility)
        assertTrue(Host.idleUntil { ecg.text(R.id.rate) == "71" })
        // Exactly one chart is stored for this account: its aveHeart is the watch pulse 64, not
        // ecgRate 71, and its duration is 60 seconds.
        val report = charts().single().asJsonObject
        assertEquals(64, report.get("aveHeart").asInt)
        assertEquals("EPS68", report.get("equName").asString)
        assertEquals(60, report.get("duration").asInt)
        val id = report.get("v3EcgChartId").asString
        val signals = Host.call("GET", "/s-xcx/api/v5/eps/findEcgChartsById?v3EcgChartId=$id", token = token)
            .getAsJsonObject("data").get("ecgFilterSignals").asString
        // The signal string is a bracketed comma list. Its size must fall within 10 × 1400 to 10 ×
        // 1600 samples, and only the values 2000 and 3000 may appear.
        val samples = signals.trim('[', ']').split(",").map { it.toInt() }
        assertTrue(samples.size in 10 * 1400..10 * 1600)
        assertEquals(setOf(2000, 3000), samples.toSet())

        // Clears earlier started intents, so nextStartedActivity is the one that the report link
        // starts.
        shadowOf(ecg).clearNextStartedActivities()
        ecg.findViewById<View>(R.id.toReport).performClick()
        val intent = shadowOf(ecg).nextStartedActivity
        assertEquals(EcgHistoryActivity::class.java.name, intent.component!!.className)
        assertEquals("ecgActivity", intent.getStringExtra("where"))
    }

    @Test
    fun ecgWithoutSamplesUploadsEmptyReportAndOffersNoLink() {
        val watch = Watch("C4:7F:51:00:13:05")
        val phone = "13913000005"
        val main = dashboard(phone, watch)
        // The watch is powered off before the start click, so no samples arrive: the upload
        // carries an empty array with aveHeart 0, and no report link is offered.
        val ecg = record(main) { watch.powerOff() }
        assertEquals(View.GONE, ecg.findViewById<View>(R.id.toReport).visibility)
        assertTrue(ecg.text(R.id.awe_note_tv).startsWith("上传成功   数组size:0"))
        val report = charts().single().asJsonObject
        assertEquals(0, report.get("aveHeart").asInt)
    }

    @Test
    fun bloodPressureShowsProfileAndEachReading() {
        val watch = Watch("C4:7F:51:00:13:06").apply { systolic = 131; diastolic = 85 }
        val bp = screen(dashboard("13913000006", watch), R.id.bpPanel).get()
        assertEquals("性别:男", bp.text(R.id.sex))
        // Age is computed from the stored birth date 1990-05-01 against today, so the expected
        // text follows the current date.
        assertEquals("年龄:${Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).years}岁", bp.text(R.id.age))
        assertEquals("身高:175cm", bp.text(R.id.height))
        assertEquals("体重:70.5kg", bp.text(R.id.weight))
        // The values 121 and 79 come from the profile's sbp and dbp stored by dashboard, not from
        // the watch.
        assertEquals("收缩压:121mmHg", bp.text(R.id.sbp))
        assertEquals("舒张压:79mmHg", bp.text(R.id.dbp))
        // Only after the screen has sent command 0x12 with argument 0 is unprompted turned on; the
        // reading 131/85 then replaces the measuring view.
        assertTrue(Host.idleUntil { watch.sent(0x12, 0) })
        watch.unprompted = true
        assertTrue(Host.idleUntil { bp.text(R.id.value) == "131 / 85 毫米汞柱" })
        assertEquals(View.VISIBLE, bp.findViewById<View>(R.id.value).visibility)
        assertEquals(View.GONE, bp.findViewById<View>(R.id.measuring).visibility)
        // A later reading replaces the shown value without reopening the screen.
        watch.systolic = 142; watch.diastolic = 91
        assertTrue(Host.idleUntil { bp.text(R.id.value) == "142 / 91 毫米汞柱" })
    }

    @Test
    fun spo2MeasuresOnceAndStops() {
        val watch = Watch("C4:7F:51:00:13:07").apply { spo2 = 95 }
        val main = dashboard("13913000007", watch)
        val spo2 = screen(main, R.id.spo2Panel).get()
        val start = spo2.findViewById<TextView>(R.id.start)
        start.performClick()
        // The button stays disabled, showing its measuring label, until the single reading of 95
        // arrives.
        assertFalse(start.isEnabled)
        assertEquals("测量中...", start.text)
        assertTrue(Host.idleUntil { spo2.text(R.id.value) == "95%" })
        assertTrue(start.isEnabled)
        assertEquals("开始测量", start.text)
        // After the reading, the screen sends command 0x32 with argument 0, and the dashboard's
        // spo2 tile shows the same 95.
        assertTrue(Host.idleUntil { watch.sent(0x32, 0) })
        assertEquals("95 %", main.text(R.id.spo2))
    }

    /** Logs in through the login screen as a user whose profile and watch were set on an earlier run, with [firmware] on the server. */
    private fun dashboard(phone: String, watch: Watch, firmware: Long? = null): MainActivity {
        // Token for the account of phone; it is kept in the field for the later server queries.
        token = Host.account(phone, "secret1")
        // The profile's sbp 121 and dbp 79 are the reference values that the blood-pressure screen
        // shows.
        Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo",
            """{"birth":"1990-05-01","sex":"男","height":175,"weight":70.5,"sbp":121,"dbp":79}""", token)
        // A firmware for EPS68 is added only when firmware is given, so the app has a server
        // version to compare with the watch's.
        firmware?.let { server.ApiServer.addFirmware("EPS68", it, "新固件", byteArrayOf(1)) }
        return Host.logInWithWatch(phone, watch)
    }

    /**
     * Clears earlier started intents first, so a panel that starts nothing returns null and not an
     * older intent.
     */
    private fun opened(main: MainActivity, panel: Int): android.content.Intent? {
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(panel).performClick()
        // Runs posted work, so a start that the click only posts is still recorded.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Robolectric only records the start, so the activity is built from the recorded intent
     * itself; setup takes it through to resumed.
     */
    private fun screen(main: MainActivity, panel: Int): ActivityController<out Activity> {
        val intent = opened(main, panel)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The extra idle runs the work that the screen posts while starting.
        return Robolectric.buildActivity(type, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Opens the ECG screen, starts a measurement through the guide dialog and runs its 70 seconds. */
    private fun record(main: MainActivity, beforeStart: () -> Unit = {}): Activity {
        val ecg = screen(main, R.id.ecgPanel).get()
        beforeStart()
        // Installed after the screen is built, so the measurement's timers follow clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        ecg.findViewById<View>(R.id.start).performClick()
        // The start click opens a guide dialog, and the measurement begins only from its ok
        // button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        // After 5 s the button reads 请准备...; 66 more seconds covers the rest of the 70 s with time
        // to spare, after which the note holds the upload result.
        run(5)
        assertEquals("请准备...", ecg.text(R.id.start))
        run(66)
        assertTrue(Host.idleUntil { ecg.text(R.id.awe_note_tv).isNotEmpty() })
        assertEquals("开始测量", ecg.text(R.id.start))
        Host.screen(ecg)
        return ecg
    }

    /** Runs the main looper and the app's timers together for [seconds]. */
    private fun run(seconds: Int) {
        // Ten 100 ms slices per second, with the looper and the Rx clock moved in step, so UI
        // posts and Rx timers interleave in order.
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
            // Once per simulated second, a real 20 ms sleep gives work on other threads time to
            // catch up.
            if (it % 10 == 0) Thread.sleep(20)
        }
        // Drains whatever the last slice posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lists the account's ECG charts between 2000 and 2100, a range that covers any report stored
     * during the test.
     */
    private fun charts() = Host.call("POST", "/s-xcx/api/v5/eps/findEcgChartsByPager",
        """{"current":1,"size":10,"parameters":{"startTime":"2000-01-01 00:00:00","endTime":"2100-01-01 00:00:00","type":"1"}}""",
        token).getAsJsonObject("data").getAsJsonArray("records")

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * True if any frame the watch received has cmd at index 4 and arg at index 5.
     */
    private fun Watch.sent(cmd: Int, arg: Int) = received.any { it[4].toInt() == cmd && it[5].toInt() == arg }
}
