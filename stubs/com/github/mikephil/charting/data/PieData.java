// Replacement for the chart library's pie data: the one data set of a pie chart.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) {
        super(dataSet == null ? null : Collections.singletonList(dataSet));
    }

    /** The pie's set, or null. */
    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }
}
