// Replacement for the chart library's bar chart: a chart view of bar data sets, its x range widened by half a bar at each end and its y range reaching zero.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends BarLineChartBase<BarData> {
    {
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float[] getDataBounds() {
        float[] bounds = super.getDataBounds();
        return new float[]{bounds[0] - 0.5f, bounds[1] + 0.5f, Math.min(bounds[2], 0f), Math.max(bounds[3], 0f)};
    }
}
