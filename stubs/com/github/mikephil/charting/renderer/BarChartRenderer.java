// Replacement for the chart library's bar renderer: draws each bar data set as bars from the zero line (or the axis end nearest it) to each value.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class BarChartRenderer extends DataRenderer {
    /** A bar's width in x units. */
    public static final float BAR_WIDTH = 0.85f;

    protected BarChart mChart;

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        // The animator is never read, so bars appear at full height at once rather than growing
        // with the animation phase as in the library.
        BarData data = mChart.getData();
        if (data == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (BarDataSet set : data.getDataSets()) {
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                paint.setColor(set.getColor(i));
                c.drawRect(barRect(set, entries.get(i)), paint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getData();
        if (data == null) return;
        for (BarDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            for (BarEntry e : set.getEntries()) {
                RectF bar = barRect(set, e);
                drawValueText(c, set, set.getValueFormatter().getFormattedValue(e.getY()), bar.centerX(), bar.top - Utils.dp(4f));
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData data = mChart.getData();
        if (data == null || indices == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Highlight h : indices) {
            BarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = data.getEntryForHighlight(h);
            if (set == null || e == null) continue;
            paint.setColor(set.getHighLightColor());
            // A fixed alpha of 120, the library's default, where the library uses the set's own
            // highlight alpha.
            paint.setAlpha(120);
            c.drawRect(barRect(set, e), paint);
        }
    }

    private RectF barRect(BarDataSet set, Entry e) {
        YAxis axis = mChart.getAxis(set.getAxisDependency());
        float base = Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum()));
        MPPointD top = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX() - BAR_WIDTH / 2, e.getY());
        MPPointD bottom = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX() + BAR_WIDTH / 2, base);
        RectF bar = new RectF((float) top.x, (float) top.y, (float) bottom.x, (float) bottom.y);
        bar.sort();
        return bar;
    }
}
