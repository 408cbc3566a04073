/*
 * Maps chart x positions 1 through size minus 1 to the matching string in dateValues; position 0,
 * negatives and larger positions get an empty label.
 */
package com.melvira.emphealth.watch

import com.github.mikephil.charting.formatter.ValueFormatter

class HealthChartDateFormatter5(private val dateValues: List<String>): ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return (if (value.toInt()>0&&value.toInt()<dateValues.size) dateValues[value.toInt()] else "")
    }
}
