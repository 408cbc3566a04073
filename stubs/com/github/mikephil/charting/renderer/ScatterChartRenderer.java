// Replacement for the chart library's scatter renderer: draws each entry of the scatter data sets as a circle or square, with its hole and value text.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.ScatterDataProvider;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class ScatterChartRenderer extends DataRenderer {
    protected ScatterDataProvider mChart;

    public ScatterChartRenderer(ScatterDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        ScatterData data = mChart.getScatterData();
        if (data == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Every set is drawn, even one set invisible, which MPAndroidChart skips, and the
        // animator's phase is not applied.
        for (ScatterDataSet set : data.getDataSets()) {
            float half = Utils.dp(set.getScatterShapeSize()) / 2;
            float hole = Utils.dp(set.getScatterShapeHoleRadius());
            List<Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                MPPointD p = pixel(set, entries.get(i));
                float x = (float) p.x, y = (float) p.y;
                paint.setColor(set.getColor(i));
                if (set.getScatterShape() == ScatterChart.ScatterShape.CIRCLE) {
                    c.drawCircle(x, y, half, paint);
                } else {
                    c.drawRect(x - half, y - half, x + half, y + half, paint);
                }
                if (hole > 0) {
                    paint.setColor(set.getScatterShapeHoleColor());
                    c.drawCircle(x, y, hole, paint);
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        ScatterData data = mChart.getScatterData();
        if (data == null) return;
        for (ScatterDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            float above = Utils.dp(set.getScatterShapeSize()) / 2 + Utils.dp(4f);
            for (Entry e : set.getEntries()) {
                MPPointD p = pixel(set, e);
                drawValueText(c, set, set.getValueFormatter().getFormattedValue(e.getY()), (float) p.x, (float) p.y - above);
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        ScatterData data = mChart.getScatterData();
        if (data == null || indices == null) return;
        for (Highlight h : indices) {
            ScatterDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = data.getEntryForHighlight(h);
            // A set with highlighting disabled is still marked here; MPAndroidChart skips it.
            if (set == null || e == null) continue;
            MPPointD p = pixel(set, e);
            drawHighlightLines(c, (float) p.x, (float) p.y, set.getHighLightColor());
        }
    }

    private MPPointD pixel(ScatterDataSet set, Entry e) {
        return mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX(), e.getY());
    }
}
