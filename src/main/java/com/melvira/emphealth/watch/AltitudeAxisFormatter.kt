/*
 * Labels chart x positions with the date of the altitude item at the truncated index, so 2.7 reads
 * item 2; positions outside the list give an empty label.
 */
package com.melvira.emphealth.watch

import com.github.mikephil.charting.formatter.ValueFormatter

class AltitudeAxisFormatter(private val datas: List<SportDetailsActivity.AltitudeDataItem>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val index = value.toInt()
        if (index >= 0 && index < datas.size) {
            return datas[index].date
        }
        return ""
    }
}
