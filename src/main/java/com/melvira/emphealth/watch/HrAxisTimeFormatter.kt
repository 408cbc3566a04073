/*
 * Labels heart-rate chart x positions with characters 11 to 18 of the date at the truncated index;
 * out-of-range positions get an empty label, and a date shorter than 19 characters throws.
 */
package com.melvira.emphealth.watch

import com.github.mikephil.charting.formatter.ValueFormatter

class HrAxisTimeFormatter(private val datas: List<SportDetailsActivity.DataItem>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val index = value.toInt()
        if (index >= 0 && index < datas.size) {
            return datas[index].date.substring(11, 19)
        }
        return ""
    }
}
