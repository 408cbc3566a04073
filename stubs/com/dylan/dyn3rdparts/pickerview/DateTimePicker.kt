// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: a date picker view of number wheels; its tag "date", "month" or "year" names the fields it shows.
package com.dylan.dyn3rdparts.pickerview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.util.Calendar

/** Year, month and day wheels (year and month for the tag "month", the year alone for "year"). */
class DateTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val calendar = Calendar.getInstance()
    private val year = NumberPicker(context)
    private val month = NumberPicker(context)
    private val day = NumberPicker(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        year.minValue = 1900
        year.maxValue = 2100
        month.minValue = 1
        month.maxValue = 12
        day.minValue = 1
        month.setFormatter { "%02d".format(it) }
        day.setFormatter { "%02d".format(it) }
        val mode = tag as? String
        addWheel(year)
        if (mode != "year") addWheel(month)
        if (mode != "year" && mode != "month") addWheel(day)
        val changed = NumberPicker.OnValueChangeListener { _, _, _ -> fromWheels() }
        year.setOnValueChangedListener(changed)
        month.setOnValueChangedListener(changed)
        day.setOnValueChangedListener(changed)
        toWheels()
    }

    private fun addWheel(wheel: NumberPicker) {
        wheel.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        addView(wheel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Shows the date of the given epoch milliseconds. */
    fun setTime(millis: Long) {
        calendar.timeInMillis = millis
        toWheels()
    }

    /** A new Calendar at the picked date (the time of day is the one last set). */
    val date: Calendar
        get() = calendar.clone() as Calendar

    private fun toWheels() {
        year.value = calendar.get(Calendar.YEAR)
        month.value = calendar.get(Calendar.MONTH) + 1
        day.maxValue = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        day.value = calendar.get(Calendar.DAY_OF_MONTH)
    }

    private fun fromWheels() {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.YEAR, year.value)
        calendar.set(Calendar.MONTH, month.value - 1)
        calendar.set(Calendar.DAY_OF_MONTH, minOf(day.value, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
        toWheels()
    }
}
