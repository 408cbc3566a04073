package com.melvira.emphealth.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class CustomViewsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    private fun <V : View> laid(view: V, w: Int = 300, h: Int = 200) = view.apply {
        measure(exactly(w), exactly(h))
        layout(0, 0, w, h)
    }

    private fun drawn(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** Lets the views' 200 ms timer hand its ticks to the main thread, and runs them. */
    private fun ticks() {
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun arcProgressIsSquaredOnItsFirstMeasure() {
        val view = ArcProgressView(app)
        view.measure(exactly(400), exactly(500))
        assertEquals(400, view.measuredHeight)
    }

    @Test
    fun splitRowsSetAfterAMeasureGetTheirHeight() {
        val view = AutoRoundedRectView(app)
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(exactly(300), unbounded)
        view.setLines(3, listOf(300, 200, 100))
        view.measure(exactly(300), unbounded)
        assertEquals(120, view.measuredHeight)
    }

    @Test
    fun pulseWaveShowsNoPulseForAStepOfTheBaseline() {
        val flat = laid(PulseRateView(app)).apply { offer(IntArray(40)) }
        val step = laid(PulseRateView(app)).apply { offer(IntArray(20) + IntArray(20) { 100 }) }
        assertTrue(drawn(flat).sameAs(drawn(step)))
    }

    @Test
    fun heartRateWaveIsDrawnAgainAfterClear() {
        val view = laid(HeartRateView(app))
        val empty = drawn(view)
        view.clear()
        view.speed = 1f
        view.offer(IntArray(100) { it * 40 })
        ticks()
        assertFalse(empty.sameAs(drawn(view)))
    }

    @Test
    fun heartRateWaveDrawsAfterItsWindowShrinks() {
        val view = laid(HeartRateView(app))
        val samples = IntArray(800) { 1000 + it % 50 * 40 }
        view.offer(samples)
        ticks()
        view.frequency = 100
        drawn(view)
        view.offer(samples)
        ticks()
        view.showSeconds = 1f
        drawn(view)
    }

    @Test
    fun ecgRecordViewTakesPointsAfterClear() {
        val view = HeartRateView2(app)
        view.clear()
        view.speed = 1f
        view.frequency = 250
        view.offer(2000)
    }

    @Test
    fun barTrackFollowsTheLineHeight() {
        val view = laid(RoundedRectView(app), 300, 40)
        view.setBackgroundLine(Color.BLUE)
        view.setLineWidthPercent(0.5f)
        view.setLineHeight(4)
        // A 4 px line around y = 20 leaves y = 27 empty beyond the bar's end.
        assertEquals(0, drawn(view).getPixel(250, 27))
    }
}
