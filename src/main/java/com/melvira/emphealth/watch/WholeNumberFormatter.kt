/*
 * Rounds chart values to whole numbers for display, so 98.4 shows as 98.
 */
package com.melvira.emphealth.watch

import com.github.mikephil.charting.formatter.ValueFormatter

class WholeNumberFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return "%.0f".format(value)
    }
}
