// Replacement for the chart library's value formatter: turns axis positions and data values into the text that the charts draw; the app subclasses it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    /** The text of a data value, and by default of an axis label. */
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }

    /** The text of the axis label at value; the charts draw a null as an empty label. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
