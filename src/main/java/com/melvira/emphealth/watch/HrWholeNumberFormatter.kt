/*
 * Formats chart values with no decimals in the default locale, so 72.6 shows as 73.
 */
package com.melvira.emphealth.watch

import com.github.mikephil.charting.formatter.ValueFormatter

class HrWholeNumberFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return "%.0f".format(value)
    }
}
