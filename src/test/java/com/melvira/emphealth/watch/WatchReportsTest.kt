/*
 * Checks the history tab's report screens against data written straight to the test server in the
 * same shape the app uploads it. Each test makes an account, stores records with addReport,
 * addVitals or addPpgs, and then calls openEntry. openEntry launches the app with that token,
 * switches to the second tab and taps one row to get the screen under test. today and yesterday
 * are formatted when the test instance is built, so stored records land on the days the screens
 * open on. Failure paths are reached by cancelling the account before a request, and drawnTexts
 * reads text that a custom view paints, by recording drawText calls on a bitmap canvas.
 */
package com.melvira.emphealth.watch

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dylan.dyn3rdparts.pickerview.DateTimePicker
import com.dylan.dyn3rdparts.swipetoloadlayout.SwipeToLoadLayout
import com.dylan.uiparts.tabhost.TabHost
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.CombinedData
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.MainActivity
import com.melvira.emphealth.views.HeartRateView2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** The watch history tab: ECG reports, the vital-signs report, the Lorenz plot and the sport entry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchReportsTest {
    /**
     * Day format matching both the segment label and the date part of stored times.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd")
    private val today = format.format(Date())
    private val yesterday = format.format(Date(System.currentTimeMillis() - 86400000L))

    /** With [token] stored, starts the app, opens the history tab and taps its row [row]; returns the screen opened. */
    private fun openEntry(token: String, row: Int): Activity {
        // Stored before launch, so MainActivity starts signed in as this account.
        Host.storeToken(token)
        val main = Host.launch() as MainActivity
        // The Bluetooth request that the main screen starts is left aside.
        while (shadowOf(main).nextStartedActivity != null) continue
        // Child 1 of the tab widget is the history tab.
        main.findViewById<TabHost>(R.id.tabhost).tabWidget.getChildAt(1).performClick()
        val tab = main.findViewById<View>(R.id.history)
        // The row is only shown once the tab's content is laid out, so the click waits for it.
        assertTrue(Host.idleUntil { tab.findViewById<View>(row)?.isShown == true })
        tab.findViewById<View>(row).performClick()
        return Host.next(main)!!
    }

    /** Stores an ECG report as WatchEcgActivity uploads it. */
    private fun addReport(token: String, time: String, ave: Int, signal: String) = Host.call("POST",
        "/s-xcx/api/v5/eps/addEcgChart", """{"aveHeart":$ave,"ecgFilterSignals":"$signal","ecgHearts":"[$ave]","ecgcType":"4",
        "equMac":"C0:01","equName":"EPS68","testTime":"$time","duration":60,"uploadFrequency":250,"userId":0}""", token)

    /** Stores step/vitals history records as WatchService uploads them: (time, sbp, dbp, spo2). */
    private fun addVitals(token: String, vararg records: List<Any>) = Host.call("POST", "/s-xcx/api/v5/eps/addCoData",
        """{"equMac":"C0:01","equName":"EPS68","userId":0,"dtoAddV3CoDataList":[""" + records.joinToString(",") {
            """{"date":"${it[0]}","gpsLongitude":0,"gpsLatitude":0,"gpsAltitude":0,"pressure":101,"sbpValue":${it[1]},
            "dbpValue":${it[2]},"sao2Value":${it[3]},"stepSteps":10,"stepDistance":7,"stepCalorie":400}"""
        } + "]}", token)

    /** Stores PPG history records as WatchService uploads them: (time, pulse). */
    private fun addPpgs(token: String, vararg records: Pair<String, Int>) = Host.call("POST", "/s-xcx/api/v5/eps/addPpg",
        records.joinToString(",", "[", "]") {
            """{"equipmentMac":"C0:01","equipmentName":"EPS68","ppgDate":"${it.first}","ppgType":1,"ppgValue":${it.second},
            "ppgX":1,"ppgY":2,"ppgZ":3,"userId":0}"""
        }, token)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * One string per id, in the given order, so a whole row of statistics compares in one assert.
     */
    private fun texts(activity: Activity, vararg ids: Int) = ids.map { text(activity, it) }

    /**
     * The canvas subclass records each string instead of drawing it. Width and height are at least
     * 1, because createBitmap rejects zero sizes, which a view that has not been laid out can
     * have.
     */
    private fun drawnTexts(view: View): List<String> {
        val found = mutableListOf<String>()
        view.draw(object : Canvas(Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)) {
            // Only this drawText overload is recorded; text painted through the other overloads is
            // not collected.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                found += text
            }
        })
        return found
    }

    /**
     * Typed with a wildcard so that line and combined charts can both be looked up by id.
     */
    private fun chart(activity: Activity, id: Int) = activity.findViewById<BarLineChartBase<*>>(id)

    /** Cancels the account, so that its requests fail. */
    private fun cancel(token: String, phone: String) =
        Host.call("PUT", "/s-user/api/v2/user/cancellation", """{"code":"","userName":"A$phone","userPass":"secret1"}""", token)

    /** A media store that takes no image in. */
    class NoMedia : ContentProvider() {
        // Registered under MediaStore.AUTHORITY in the share test; insert returns null, so a
        // picture cannot be saved to the media store.
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun ecgReportsOfADayOpenOnPaperAndShare() {
        val token = Host.account("13900140001", "secret1")
        // Twelve reports at 08:00 to 08:11, with averages from 60 to 71, plus the one at 09:00
        // make 13 for the day: a first page of 10 and a second of 3.
        for (i in 0 until 12) addReport(token, "$today 08:%02d:00".format(i), 60 + i, "[2000,2100,1900]")
        // A signal of quoted decimals and a negative number; the report view reads it as 1, 2150
        // and -3, dropping the fractions.
        addReport(token, "$today 09:00:00", 75, """[\"1.5\",\"2150.9\",\"-3\"]""")
        val list = openEntry(token, R.id.ecg)
        val recycler = list.findViewById<RecyclerView>(R.id.achl_recyclerView)
        // The first page holds 10 of the 13 reports.
        assertTrue(Host.idleUntil { recycler.adapter!!.itemCount == 10 })
        assertEquals(today, text(list, R.id.achl_currentSegment))
        // On a day without reports a pull upwards asks for no further page.
        list.findViewById<View>(R.id.achl_prevSegment).performClick()
        // The previous day has no reports, so the empty view shows.
        assertTrue(Host.idleUntil { list.findViewById<View>(R.id.achlNoData).visibility == View.VISIBLE })
        val pullable = list.findViewById<SwipeToLoadLayout>(R.id.achl_pullable)
        // A down at y 500 followed by a move to y 100 is an upward drag of 400 px.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 100f)) {
            pullable.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        }
        // The layout's last child stays GONE because no page load starts.
        assertEquals(View.GONE, pullable.getChildAt(pullable.childCount - 1).visibility)
        list.findViewById<View>(R.id.achl_nextSegment).performClick()
        assertTrue(Host.idleUntil { recycler.adapter!!.itemCount == 10 })
        // Scrolling to the end loads the second page.
        recycler.scrollBy(0, 100000)
        assertTrue(Host.idleUntil { recycler.adapter!!.itemCount == 13 })
        recycler.scrollToPosition(0)
        // The holder is waited for after scrolling back; the newest report, at 09:00 with an
        // average of 75, is listed first.
        Host.idleUntil { recycler.findViewHolderForAdapterPosition(0) != null }
        val first = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("平均心率:75Bpm", first.findViewById<TextView>(R.id.hr).text.toString())
        assertEquals("测试时间:$today 09:00:00", first.findViewById<TextView>(R.id.time).text.toString())
        first.performClick()
        val report = Host.next(list)!!
        val paper = report.findViewById<HeartRateView2>(R.id.heartView2)
        // The paper view paints its summary line as text, so drawnTexts polls for it until loading
        // finishes.
        assertTrue(Host.idleUntil { drawnTexts(paper).any { it.endsWith("平均75次/分   测量时间:$today 09:00:00") } })
        // Reads the private showDatas2 array by reflection to check the parsed signal: 1.5 becomes
        // 1, 2150.9 becomes 2150, and -3 stays.
        val signal = HeartRateView2::class.java.getDeclaredField("showDatas2").apply { isAccessible = true }
        assertArrayEquals(intArrayOf(1, 2150, -3), signal.get(paper) as IntArray)
        // The share button wraps an ACTION_SEND image intent in a chooser, and the stream Uri must
        // open to a non-empty picture.
        report.findViewById<View>(R.id.titlebar_right).performClick()
        val chooser = shadowOf(report).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(report.contentResolver.openInputStream(image)!!.use { it.readBytes().isNotEmpty() })
        // A picture the media store does not take is not shared, and the user is told.
        Robolectric.buildContentProvider(NoMedia::class.java).create(MediaStore.AUTHORITY)
        // The count is taken before the tap, so the check is one more than before, whatever toasts
        // earlier steps showed.
        val toasts = ShadowToast.shownToastCount()
        report.findViewById<View>(R.id.titlebar_right).performClick()
        assertNull(shadowOf(report).nextStartedActivity)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        // A report that fails to load does not stay behind the loading view.
        cancel(token, "13900140001")
        first.performClick()
        val failed = Host.next(list)!!
        assertTrue(Host.idleUntil { failed.findViewById<View>(R.id.aehLoading).visibility == View.GONE })
    }

    @Test
    fun ecgDayWithoutReportsShowsNoData() {
        val token = Host.account("13900140002", "secret1")
        // The only report is yesterday's at 21:30, so today starts empty and one step back shows
        // one row.
        addReport(token, "$yesterday 21:30:00", 66, "[2000,2001]")
        val list = openEntry(token, R.id.ecg)
        val recycler = list.findViewById<RecyclerView>(R.id.achl_recyclerView)
        val noData = list.findViewById<View>(R.id.achlNoData)
        assertTrue(Host.idleUntil { noData.visibility == View.VISIBLE })
        assertEquals(0, recycler.adapter!!.itemCount)
        // Back a day and at once forward again shows today's reports alone.
        list.findViewById<View>(R.id.achl_prevSegment).performClick()
        // Stepping back and at once forward must leave today empty: idleUntil(3) has to return
        // false, so yesterday's response is not shown on today's list.
        list.findViewById<View>(R.id.achl_nextSegment).performClick()
        assertFalse(Host.idleUntil(3) { recycler.adapter!!.itemCount > 0 })
        list.findViewById<View>(R.id.achl_prevSegment).performClick()
        // A single step back loads yesterday's one report and hides the empty view.
        assertTrue(Host.idleUntil { recycler.adapter!!.itemCount == 1 })
        assertEquals(View.GONE, noData.visibility)
        assertEquals(yesterday, text(list, R.id.achl_currentSegment))
        list.findViewById<View>(R.id.achl_nextSegment).performClick()
        assertTrue(Host.idleUntil { noData.visibility == View.VISIBLE })
        assertEquals(0, recycler.adapter!!.itemCount)
        // The date picker brings back the day with the report.
        list.findViewById<View>(R.id.achl_currentSegment).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<DateTimePicker>(R.id.picker).setTime(format.parse(yesterday)!!.time)
        dialog.findViewById<View>(R.id.ok).performClick()
        assertTrue(Host.idleUntil { recycler.adapter!!.itemCount == 1 })
        assertEquals(yesterday, text(list, R.id.achl_currentSegment))
        // A failed request closes the loading view.
        val loading = list.findViewById<View>(R.id.achlLoading)
        assertTrue(Host.idleUntil { loading.visibility == View.GONE })
        cancel(token, "13900140002")
        // This request fails after the cancel, and the loading view must still end GONE.
        list.findViewById<View>(R.id.achl_prevSegment).performClick()
        assertTrue(Host.idleUntil { loading.visibility == View.GONE })
    }

    @Test
    fun vitalSignsReportOfADay() {
        val token = Host.account("13900140003", "secret1")
        // Two records, 120/80/97 at 08:10 and 130/90/99 at 10:20, give max, average and min of
        // 130, 125.0 and 120 for systolic, 90, 85.0 and 80 for diastolic, and 99, 98.0 and 97 for
        // SpO2.
        addVitals(token, listOf("$today 08:10:00", 120, 80, 97), listOf("$today 10:20:00", 130, 90, 99))
        // Pulses of 60, 80 and 70 give a max of 80, an average of 70.0 and a min of 60.
        addPpgs(token, "$today 08:00:00" to 60, "$today 09:00:00" to 80, "$today 10:00:00" to 70)
        val report = openEntry(token, R.id.health)
        // Vitals and pulse load in separate requests, so the wait covers one value from each.
        assertTrue(Host.idleUntil { text(report, R.id.minPpg) == "60" && text(report, R.id.minSbp) == "120" })
        assertEquals(today, text(report, R.id.currentSegment))
        assertEquals(listOf("130", "125.0", "120", "90", "85.0", "80", "99", "98.0", "97", "80", "70.0", "60"), texts(report,
            R.id.maxSbp, R.id.avgSbp, R.id.minSbp, R.id.maxDbp, R.id.avgDbp, R.id.minDbp,
            R.id.maxSpo2, R.id.avgSpo2, R.id.minSpo2, R.id.maxPpg, R.id.avgPpg, R.id.minPpg))
        // Hourly points: 08:00-09:00 is the ninth.
        val pressure = chart(report, R.id.sbpChart).data!!
        // Systolic and diastolic are two data sets with 24 entries each. Index 8 holds the 08:10
        // record as 120 and 80, and the axis labels that index with its end hour, 09:00.
        assertEquals(2, pressure.dataSetCount)
        assertEquals(24, pressure.getDataSetByIndex(0).entryCount)
        assertEquals(listOf(120f, 80f), (0..1).map { pressure.getDataSetByIndex(it).getEntryForIndex(8).y })
        assertEquals("09:00", chart(report, R.id.sbpChart).xAxis.valueFormatter.getFormattedValue(8f))
        // The marker is filled from index 8's entry directly, without a touch, and shows both
        // pressures.
        val marker = chart(report, R.id.sbpChart).marker as MarkerView
        marker.refreshContent(pressure.getDataSetByIndex(0).getEntryForIndex(8), null)
        assertEquals(listOf("收缩压：120mmHg", "舒张压：80mmHg"), listOf(R.id.rate, R.id.rate2).map { marker.findViewById<TextView>(it).text.toString() })
        // SpO2 99, recorded at 10:20, lands at index 10.
        assertEquals(99f, chart(report, R.id.spo2Chart).data!!.getDataSetByIndex(0).getEntryForIndex(10).y)
        val pulse = chart(report, R.id.ppgChart).data!!.getDataSetByIndex(0)
        // The pulse chart has one entry per record rather than per hour: three entries, with the
        // second one, from 09:00, labelled 09:00.
        assertEquals(listOf(60f, 80f, 70f), pulse.entries.map { it.y })
        assertEquals("09:00", chart(report, R.id.ppgChart).xAxis.valueFormatter.getFormattedValue(pulse.getEntryForIndex(1).x))
    }

    @Test
    fun vitalSignsReportByWeekMonthAndYear() {
        val token = Host.account("13900140004", "secret1")
        val report = openEntry(token, R.id.health)
        val segments = report.findViewById<RadioGroup>(R.id.radioGroup)
        // Clicks the index-th RadioButton, skipping any other children; as the assertions show, 1
        // is a week, 2 a month and 3 a year.
        fun period(index: Int) = (0 until segments.childCount).map { segments.getChildAt(it) }
            .filterIsInstance<RadioButton>()[index].performClick()
        // Null-safe lookup of the systolic value at index, so it can be polled before any data has
        // loaded.
        fun pressure(index: Int) = chart(report, R.id.sbpChart).data?.getDataSetByIndex(0)?.entries?.getOrNull(index)?.y
        // Loaded means both the pressure and the pulse loading views are GONE.
        fun loaded() = assertTrue(Host.idleUntil { listOf(R.id.sbpLoading, R.id.ppgLoading).all { report.findViewById<View>(it).visibility == View.GONE } })
        period(1)
        loaded()
        // The week label is start至end; the start is parsed as the Monday, and the end must be 6
        // days later.
        val week = text(report, R.id.currentSegment).split("至")
        val monday = format.parse(week[0])!!
        assertEquals(format.format(Date(monday.time + 6 * 86400000L)), week[1])
        // The records are added after the week has loaded, so they only appear after a reload. The
        // zero reading at 11:00 is left out of the statistics, which stay at 140 with a min SpO2
        // of 96.
        addVitals(token, listOf("${week[0]} 10:00:00", 140, 95, 96), listOf("${week[0]} 11:00:00", 0, 0, 0))
        addPpgs(token, "${week[0]} 10:00:00" to 72)
        // Back a week and forward again shows the new records.
        report.findViewById<View>(R.id.prevSegment).performClick()
        // Moving back moves the start exactly 7 days earlier.
        assertEquals(format.format(Date(monday.time - 7 * 86400000L)), text(report, R.id.currentSegment).substringBefore("至"))
        loaded()
        report.findViewById<View>(R.id.nextSegment).performClick()
        // Back on the week, the Monday record gives point 0 a value of 140 and a max pulse of 72.
        assertTrue(Host.idleUntil { pressure(0) == 140f && text(report, R.id.maxPpg) == "72" })
        // Seven points, one per day, with the first labelled 周一.
        assertEquals(7, chart(report, R.id.sbpChart).data!!.getDataSetByIndex(0).entryCount)
        assertEquals("周一", chart(report, R.id.sbpChart).xAxis.valueFormatter.getFormattedValue(0f))
        assertEquals(listOf("140", "140.0", "140", "96"), texts(report, R.id.maxSbp, R.id.avgSbp, R.id.minSbp, R.id.minSpo2))
        assertEquals("周一", chart(report, R.id.ppgChart).xAxis.valueFormatter.getFormattedValue(0f))
        // The month, then the year, of that Monday picked: one point per day, then per month.
        fun pick(date: Date) {
            report.findViewById<View>(R.id.currentSegment).performClick()
            ShadowDialog.getLatestDialog().run {
                findViewById<DateTimePicker>(R.id.picker).setTime(date.time)
                findViewById<View>(R.id.ok).performClick()
            }
        }
        // A Sunday picked shows the week that ends on it.
        pick(Date(monday.time + 6 * 86400000L))
        assertEquals(week[0], text(report, R.id.currentSegment).substringBefore("至"))
        loaded()
        // The Calendar on that Monday supplies the day of the month, the month's length and the
        // month index for the checks below.
        val calendar = Calendar.getInstance().apply { time = monday }
        period(2)
        pick(monday)
        // Day of month minus 1 is the zero-based point index in the month chart: the 15th is index
        // 14, labelled "15".
        val day = calendar.get(Calendar.DAY_OF_MONTH) - 1
        assertTrue(Host.idleUntil { pressure(day) == 140f })
        assertEquals(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), chart(report, R.id.sbpChart).data!!.getDataSetByIndex(0).entryCount)
        assertEquals("${day + 1}", chart(report, R.id.sbpChart).xAxis.valueFormatter.getFormattedValue(day.toFloat()))
        period(3)
        pick(monday)
        // In the year view, the point index is Calendar.MONTH, which is 0 for January.
        assertTrue(Host.idleUntil { pressure(calendar.get(Calendar.MONTH)) == 140f })
        assertEquals(12, chart(report, R.id.sbpChart).data!!.getDataSetByIndex(0).entryCount)
        assertEquals("一月", chart(report, R.id.sbpChart).xAxis.valueFormatter.getFormattedValue(0f))
        // The year label spans from 1 January to 31 December of that year.
        assertEquals("${calendar.get(Calendar.YEAR)}-01-01至${calendar.get(Calendar.YEAR)}-12-31", text(report, R.id.currentSegment))
        // Failed requests close the loading views.
        loaded()
        // After the cancel, moving back a year fails, and loaded checks that both loading views
        // still end GONE.
        cancel(token, "13900140004")
        report.findViewById<View>(R.id.prevSegment).performClick()
        loaded()
    }

    @Test
    fun lorenzPlotOfADay() {
        val token = Host.account("13900140005", "secret1")
        // Today's three pulses arrive in the order 60, 70, 65; yesterday's 90 is not part of
        // today's plot.
        addPpgs(token, "$today 08:00:00" to 60, "$today 08:01:00" to 70, "$today 08:02:00" to 65, "$yesterday 12:00:00" to 90)
        val plot = openEntry(token, R.id.lorenz)
        assertTrue(Host.idleUntil { text(plot, R.id.maxPpg) == "70" })
        assertEquals(listOf(today, "70", "65.0", "60"), texts(plot, R.id.currentSegment, R.id.maxPpg, R.id.avgPpg, R.id.minPpg))
        val data = chart(plot, R.id.chart).data as CombinedData
        // Each value is paired with the next one, (60,70) and (70,65), so n values give n-1
        // points.
        assertEquals(listOf(60f to 70f, 70f to 65f), data.scatterData.getDataSetByIndex(0).entries.map { it.x to it.y })
        // The diagonal reference line runs from (48,48) to (84,84), reaching past the min of 60
        // and the max of 70.
        assertEquals(listOf(48f to 48f, 84f to 84f), data.lineData.getDataSetByIndex(0).entries.map { it.x to it.y })
    }

    @Test
    fun lorenzPlotWithFewerThanTwoValuesShowsNoData() {
        val token = Host.account("13900140006", "secret1")
        // Yesterday has a single value, too few for a pair, while today has two.
        addPpgs(token, "$yesterday 12:00:00" to 90, "$today 08:00:00" to 60, "$today 08:01:00" to 70)
        val plot = openEntry(token, R.id.lorenz)
        // Today's two values make one pair, so the chart has data.
        assertTrue(Host.idleUntil { chart(plot, R.id.chart).data != null })
        plot.findViewById<View>(R.id.prevSegment).performClick()
        assertTrue(Host.idleUntil { text(plot, R.id.maxPpg) == "90" })
        assertEquals(yesterday, text(plot, R.id.currentSegment))
        // Yesterday's single 90 still fills the statistics, but the chart gets no data and shows
        // its no-data text.
        assertNull(chart(plot, R.id.chart).data)
        assertEquals("暂无数据", chart(plot, R.id.chart).noDataText)
        // A day without any value shows no data either, without an error.
        plot.findViewById<View>(R.id.prevSegment).performClick()
        assertTrue(Host.idleUntil { plot.findViewById<View>(R.id.ppgLoading).visibility == View.GONE })
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(chart(plot, R.id.chart).data)
        // Moving forward again returns to yesterday's 90.
        plot.findViewById<View>(R.id.nextSegment).performClick()
        val loading = plot.findViewById<View>(R.id.ppgLoading)
        assertTrue(Host.idleUntil { text(plot, R.id.maxPpg) == "90" && loading.visibility == View.GONE })
        // A failed request shows its error and closes the loading view.
        cancel(token, "13900140006")
        // After the cancel, the request fails: a toast appears, the statistics keep 90, and the
        // loading view is hidden.
        plot.findViewById<View>(R.id.nextSegment).performClick()
        assertTrue(Host.idleUntil { ShadowToast.shownToastCount() > 0 })
        assertEquals("90", text(plot, R.id.maxPpg))
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun sportEntryOpensWorkoutHistory() {
        // The sport row opens SportWeekActivity with the title 历史记录.
        val history = openEntry(Host.account("13900140007", "secret1"), R.id.sport)
        assertTrue(history is SportWeekActivity)
        assertEquals("历史记录", text(history, R.id.titlebar_name))
    }
}
