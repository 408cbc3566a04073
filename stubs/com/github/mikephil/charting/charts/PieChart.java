// Replacement for the chart library's pie chart: a chart view of one pie data set as slices clockwise from the top; a tap highlights the slice under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieChart extends Chart<PieData> {
    /** Where the first slice starts, in the canvas's degrees (clockwise from three o'clock). */
    public static final float START_ANGLE = -90f;

    private final RectF mCircleBox = new RectF();
    private boolean mRotationEnabled = true;

    {
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Kept for the app; the pie has no rotation gesture. */
    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** The square around the pie, from the last draw. */
    public RectF getCircleBox() {
        return mCircleBox;
    }

    /** Each slice's angle in degrees, in proportion to its value; none when the values add up to nothing. */
    public float[] getSliceSweeps() {
        PieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null) return new float[0];
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry e : entries) total += Math.max(0f, e.getValue());
        if (total <= 0f) return new float[0];
        float[] sweeps = new float[entries.size()];
        for (int i = 0; i < sweeps.length; i++) sweeps[i] = Math.max(0f, entries.get(i).getValue()) / total * 360f;
        return sweeps;
    }

    @Override
    protected void drawChart(Canvas c) {
        PieDataSet set = mData.getDataSet();
        float shift = set == null ? 0f : Utils.dp(set.getSelectionShift());
        mViewPortHandler.setContentRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - getLegendHeight());
        RectF r = mViewPortHandler.getContentRect();
        float radius = Math.max(0f, Math.min(r.width(), r.height()) / 2 - shift - Utils.dp(4f));
        mCircleBox.set(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
        mRenderer.drawData(c);
        if (hasHighlight()) mRenderer.drawHighlighted(c, mIndicesToHighlight);
        mRenderer.drawValues(c);
        drawDescription(c);
        drawLegend(c);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        float dx = x - mCircleBox.centerX();
        float dy = y - mCircleBox.centerY();
        if (Math.hypot(dx, dy) > mCircleBox.width() / 2) return null;
        double angle = ((Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE) % 360 + 360) % 360;
        float[] sweeps = getSliceSweeps();
        float start = 0f;
        for (int i = 0; i < sweeps.length; i++) {
            if (angle < start + sweeps[i]) return new Highlight(i, mData.getDataSet().getEntryForIndex(i).getValue(), 0);
            start += sweeps[i];
        }
        return null;
    }
}
