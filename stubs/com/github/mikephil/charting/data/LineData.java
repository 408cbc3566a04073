// Replacement for the chart library's line data: the line data sets of a line chart (or of the line part of a combined chart).
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData extends ChartData<LineDataSet> {
    public LineData(List<LineDataSet> dataSets) {
        super(dataSets);
    }
}
