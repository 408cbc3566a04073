// Replacement for the chart library's pie renderer: draws the slices of a pie chart, a highlighted slice pushed outwards, and each slice's share as its value text.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieChartRenderer extends DataRenderer {
    protected PieChart mChart;

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    /** The slices that are not highlighted. */
    @Override
    public void drawData(Canvas c) {
        drawSlices(c, false);
    }

    /** The highlighted slices, pushed out by the set's selection shift. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        // The indices argument is ignored: which slices are highlighted comes from the chart's own
        // list, matched on each highlight's x taken as the slice index.
        drawSlices(c, true);
    }

    @Override
    public void drawValues(Canvas c) {
        PieDataSet set = dataSet();
        if (set == null || !set.isDrawValuesEnabled()) return;
        float[] sweeps = mChart.getSliceSweeps();
        RectF box = mChart.getCircleBox();
        float start = PieChart.START_ANGLE;
        for (int i = 0; i < sweeps.length; i++) {
            double middle = Math.toRadians(start + sweeps[i] / 2);
            float x = box.centerX() + (float) Math.cos(middle) * box.width() * 0.35f;
            float y = box.centerY() + (float) Math.sin(middle) * box.height() * 0.35f;
            // Always formats the slice's share as a percentage derived from its sweep, whereas the
            // library passes the raw value unless percent values are turned on for the chart.
            String text = set.getValueFormatter().getFormattedValue(sweeps[i] / 360f * 100f);
            drawValueText(c, set, text, x, y);
            start += sweeps[i];
        }
    }

    private void drawSlices(Canvas c, boolean highlighted) {
        PieDataSet set = dataSet();
        if (set == null) return;
        float[] sweeps = mChart.getSliceSweeps();
        RectF box = mChart.getCircleBox();
        float radius = box.width() / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float start = PieChart.START_ANGLE;
        for (int i = 0; i < sweeps.length; i++) {
            if (isHighlighted(i) == highlighted && sweeps[i] > 0) {
                RectF slice = new RectF(box);
                if (highlighted) {
                    double middle = Math.toRadians(start + sweeps[i] / 2);
                    float shift = Utils.dp(set.getSelectionShift());
                    slice.offset((float) Math.cos(middle) * shift, (float) Math.sin(middle) * shift);
                }
                float gap = radius > 0 ? Math.min(sweeps[i] / 2, (float) Math.toDegrees(Utils.dp(set.getSliceSpace()) / radius)) : 0f;
                paint.setColor(set.getColor(i));
                c.drawArc(slice, start + gap / 2, sweeps[i] - gap, true, paint);
            }
            start += sweeps[i];
        }
    }

    private boolean isHighlighted(int index) {
        Highlight[] highlights = mChart.getHighlighted();
        if (highlights == null) return false;
        for (Highlight h : highlights) {
            if ((int) h.getX() == index) return true;
        }
        return false;
    }

    private PieDataSet dataSet() {
        PieData data = mChart.getData();
        return data == null ? null : data.getDataSet();
    }
}
