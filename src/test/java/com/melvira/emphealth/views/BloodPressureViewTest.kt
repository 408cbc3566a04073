package com.melvira.emphealth.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class BloodPressureViewTest {
    private fun settled(view: BloodPressureView, systolic: Int, diastolic: Int): Bitmap {
        view.setValue(systolic, diastolic)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        repeat(200) { view.draw(Canvas(bitmap.apply { eraseColor(0) })) }
        return bitmap
    }

    @Test
    fun pointersComeToRestOnTheReading() {
        val view = BloodPressureView(RuntimeEnvironment.getApplication())
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 300)
        val normal = settled(view, 120, 80)
        assertTrue(normal.sameAs(settled(view, 120, 80)))
        assertFalse(normal.sameAs(settled(view, 180, 110)))
    }
}
