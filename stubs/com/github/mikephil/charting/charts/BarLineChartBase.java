// Replacement for the chart library's base of line, bar and combined charts: x axis and two y axes with labels, grid and limit lines around the data, and the marker at the highlighted entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler);
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mAutoScaleMinMaxEnabled = false;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mRightTransformer : mLeftTransformer;
    }

    /** Kept for the app; the chart has no zoom gestures. */
    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Kept for the app; the y range never follows a zoom, as there is none. */
    public boolean isAutoScaleMinMaxEnabled() {
        return mAutoScaleMinMaxEnabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    /** The chart always shows its whole range, so there is no zoom to reset: it is only redrawn. */
    public void fitScreen() {
        invalidate();
    }

    /** The data's bounds {xMin, xMax, yMin, yMax} that the axes span where the app set no range. */
    protected float[] getDataBounds() {
        float[] bounds = mData.getBounds();
        return bounds != null ? bounds : new float[]{0f, 0f, 0f, 0f};
    }

    @Override
    protected void drawChart(Canvas c) {
        // The axis ranges come from the data's bounds on every draw here, so changed data shows
        // without a call to notifyDataSetChanged(). MPAndroidChart works these ranges out in
        // notifyDataSetChanged() and keeps them until that call comes again, unless auto-scale is
        // on.
        float[] bounds = getDataBounds();
        mXAxis.calculate(bounds[0], bounds[1]);
        mAxisLeft.calculate(bounds[2], bounds[3]);
        mAxisRight.calculate(bounds[2], bounds[3]);
        calculateOffsets();
        mLeftTransformer.setValueRange(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum(), mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        mRightTransformer.setValueRange(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum(), mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum());

        drawGridLines(c);
        int saved = c.save();
        c.clipRect(mViewPortHandler.getContentRect());
        if (mRenderer != null) {
            mRenderer.drawData(c);
            if (hasHighlight()) mRenderer.drawHighlighted(c, mIndicesToHighlight);
        }
        c.restoreToCount(saved);
        drawAxisLines(c);
        drawLimitLines(c, mAxisLeft);
        drawLimitLines(c, mAxisRight);
        drawLimitLines(c, mXAxis);
        if (mRenderer != null) mRenderer.drawValues(c);
        drawXLabels(c);
        drawYLabels(c, mAxisLeft);
        drawYLabels(c, mAxisRight);
        drawDescription(c);
        drawLegend(c);
        drawMarkers(c);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // This picks the entry nearest the touch in pixels across every data set, however far away
        // it lies. MPAndroidChart's highlighter first narrows the search to the entries closest to
        // the touched x value. It gives no highlight when the touch is farther than its maximum
        // highlight distance.
        Highlight nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        List<? extends DataSet<?>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Transformer transformer = getTransformer(sets.get(i).getAxisDependency());
            for (Entry e : sets.get(i).getEntries()) {
                MPPointD p = transformer.getPixelForValues(e.getX(), e.getY());
                double distance = Math.hypot(p.x - x, p.y - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return nearest;
    }

    /** The data area: the view less its padding, the axis labels and the legend. */
    private void calculateOffsets() {
        float margin = Utils.dp(4f);
        float left = getPaddingLeft() + margin;
        float top = getPaddingTop() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float bottom = getHeight() - getPaddingBottom() - margin - getLegendHeight();
        if (showsLabels(mAxisLeft)) left += maxLabelWidth(mAxisLeft) + margin;
        if (showsLabels(mAxisRight)) right -= maxLabelWidth(mAxisRight) + margin;
        if (showsLabels(mXAxis)) {
            float[] size = maxXLabelSize();
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= size[1] + margin;
            } else {
                top += size[1] + margin;
            }
            // MPAndroidChart sizes its side offsets from the y-axis labels only, and gives the
            // x-axis labels just their height. This inset for half an x label happens only in this
            // stub.
            if (!mXAxis.isAvoidFirstLastClippingEnabled()) {
                // Half of a label centred on the first or last position must fit beside the data.
                left = Math.max(left, getPaddingLeft() + size[0] / 2);
                right = Math.min(right, getWidth() - getPaddingRight() - size[0] / 2);
            }
        }
        mViewPortHandler.setContentRect(left, top, right, bottom);
    }

    private static boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled() && axis.getLabelValues().length > 0;
    }

    private static Paint labelPaint(AxisBase axis) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(Utils.dp(axis.getTextSize()));
        return paint;
    }

    private static float maxLabelWidth(AxisBase axis) {
        Paint paint = labelPaint(axis);
        float width = 0f;
        for (int i = 0; i < axis.getLabelValues().length; i++) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(i)));
        }
        return width;
    }

    /** The width and height of the box that a rotated label of this size takes. */
    private float[] rotatedSize(float width, float height) {
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        float sin = (float) Math.abs(Math.sin(angle));
        float cos = (float) Math.abs(Math.cos(angle));
        return new float[]{width * cos + height * sin, width * sin + height * cos};
    }

    private float[] maxXLabelSize() {
        return rotatedSize(maxLabelWidth(mXAxis), Utils.textHeight(labelPaint(mXAxis)));
    }

    private void drawGridLines(Canvas c) {
        RectF r = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            Paint paint = gridPaint(mXAxis);
            for (float value : mXAxis.getLabelValues()) {
                float x = (float) mLeftTransformer.getPixelForValues(value, 0f).x;
                c.drawLine(x, r.top, x, r.bottom, paint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            Paint paint = gridPaint(axis);
            for (float value : axis.getLabelValues()) {
                float y = (float) getTransformer(axis.getAxisDependency()).getPixelForValues(0f, value).y;
                c.drawLine(r.left, y, r.right, y, paint);
            }
        }
    }

    private static Paint gridPaint(AxisBase axis) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getGridColor());
        paint.setStrokeWidth(Utils.dp(1f));
        paint.setPathEffect(axis.getGridDashPathEffect());
        return paint;
    }

    private void drawAxisLines(Canvas c) {
        RectF r = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? r.bottom : r.top;
            c.drawLine(r.left, y, r.right, y, axisLinePaint(mXAxis));
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            c.drawLine(r.left, r.top, r.left, r.bottom, axisLinePaint(mAxisLeft));
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            c.drawLine(r.right, r.top, r.right, r.bottom, axisLinePaint(mAxisRight));
        }
    }

    private static Paint axisLinePaint(AxisBase axis) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(axis.getAxisLineColor());
        paint.setStrokeWidth(Utils.dp(axis.getAxisLineWidth()));
        return paint;
    }

    /** Each limit line across the data area, its label above it at the right (or beside it, for the x axis). */
    private void drawLimitLines(Canvas c, AxisBase axis) {
        if (!axis.isEnabled()) return;
        RectF r = mViewPortHandler.getContentRect();
        Transformer transformer = axis instanceof YAxis ? getTransformer(((YAxis) axis).getAxisDependency()) : mLeftTransformer;
        for (LimitLine line : axis.getLimitLines()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(Utils.dp(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(line.getTextColor());
            text.setTextSize(Utils.dp(line.getTextSize()));
            if (axis instanceof YAxis) {
                float y = (float) transformer.getPixelForValues(0f, line.getLimit()).y;
                if (y < r.top || y > r.bottom) continue;
                c.drawLine(r.left, y, r.right, y, paint);
                text.setTextAlign(Paint.Align.RIGHT);
                c.drawText(line.getLabel(), r.right - Utils.dp(4f), y - Utils.dp(4f), text);
            } else {
                float x = (float) transformer.getPixelForValues(line.getLimit(), 0f).x;
                if (x < r.left || x > r.right) continue;
                c.drawLine(x, r.top, x, r.bottom, paint);
                c.drawText(line.getLabel(), x + Utils.dp(4f), r.top + Utils.textHeight(text), text);
            }
        }
    }

    private void drawXLabels(Canvas c) {
        if (!showsLabels(mXAxis)) return;
        RectF r = mViewPortHandler.getContentRect();
        Paint paint = labelPaint(mXAxis);
        paint.setTextAlign(Paint.Align.CENTER);
        float textHeight = Utils.textHeight(paint);
        float[] values = mXAxis.getLabelValues();
        for (int i = 0; i < values.length; i++) {
            float x = (float) mLeftTransformer.getPixelForValues(values[i], 0f).x;
            if (x < r.left - 1 || x > r.right + 1) continue;
            String label = mXAxis.getFormattedLabel(i);
            if (label.isEmpty()) continue;
            float[] size = rotatedSize(paint.measureText(label), textHeight);
            if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == values.length - 1)) {
                x = Math.max(r.left + size[0] / 2, Math.min(x, r.right - size[0] / 2));
            }
            float centerY = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? r.bottom + Utils.dp(4f) + size[1] / 2
                    : r.top - Utils.dp(4f) - size[1] / 2;
            int saved = c.save();
            c.rotate(mXAxis.getLabelRotationAngle(), x, centerY);
            c.drawText(label, x, Utils.baselineFor(paint, centerY), paint);
            c.restoreToCount(saved);
        }
    }

    private void drawYLabels(Canvas c, YAxis axis) {
        if (!showsLabels(axis)) return;
        RectF r = mViewPortHandler.getContentRect();
        Paint paint = labelPaint(axis);
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? r.left - Utils.dp(4f) : r.right + Utils.dp(4f);
        float[] values = axis.getLabelValues();
        int count = axis.isDrawTopYLabelEntryEnabled() ? values.length : values.length - 1;
        for (int i = 0; i < count; i++) {
            float y = (float) getTransformer(axis.getAxisDependency()).getPixelForValues(0f, values[i]).y;
            c.drawText(axis.getFormattedLabel(i), x, Utils.baselineFor(paint, y), paint);
        }
    }

    /** The marker at each highlighted entry that lies in the data area. */
    private void drawMarkers(Canvas c) {
        if (getMarker() == null || !hasHighlight()) return;
        RectF r = mViewPortHandler.getContentRect();
        for (Highlight h : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(h);
            DataSet<?> set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (e == null || set == null) continue;
            MPPointD p = getTransformer(set.getAxisDependency()).getPixelForValues(e.getX(), e.getY());
            if (p.x < r.left || p.x > r.right || p.y < r.top || p.y > r.bottom) continue;
            getMarker().refreshContent(e, h);
            getMarker().draw(c, (float) p.x, (float) p.y);
        }
    }
}
