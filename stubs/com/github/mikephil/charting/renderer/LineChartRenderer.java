// Replacement for the chart library's line renderer: draws each line data set as a straight or curved path with its fill, circles, value texts and highlight lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChartRenderer extends DataRenderer {
    /**
     * The library's default cubic intensity, fixed here rather than read from each set.
     */
    private static final float CUBIC_INTENSITY = 0.2f;

    protected LineDataProvider mChart;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        // The animator is never read, so each line is drawn whole at once rather than revealed by
        // the animation phase as in the library.
        LineData data = mChart.getLineData();
        if (data == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (LineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            float[] points = pixels(set);
            Path line = linePath(set.getMode(), points);
            if (set.isDrawFilledEnabled()) {
                // The fill always reaches the bottom of the content area, whereas the library's
                // default fill formatter stops at the zero line when a set's values span both
                // signs.
                float bottom = mViewPortHandler.getContentRect().bottom;
                Path fill = new Path(line);
                fill.lineTo(points[points.length - 2], bottom);
                fill.lineTo(points[0], bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                c.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            c.drawPath(line, paint);
            if (set.isDrawCirclesEnabled()) {
                float radius = Utils.dp(set.getCircleRadius());
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < points.length / 2; i++) {
                    paint.setColor(set.getCircleColor(i));
                    c.drawCircle(points[2 * i], points[2 * i + 1], radius, paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        // Holes are always white and half the circle radius here, whereas the
                        // library takes them from the set's hole colour and hole radius.
                        paint.setColor(Color.WHITE);
                        c.drawCircle(points[2 * i], points[2 * i + 1], radius / 2, paint);
                    }
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        for (LineDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            float above = (set.isDrawCirclesEnabled() ? Utils.dp(set.getCircleRadius()) : 0f) + Utils.dp(4f);
            float[] points = pixels(set);
            List<Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                String text = set.getValueFormatter().getFormattedValue(entries.get(i).getY());
                drawValueText(c, set, text, points[2 * i], points[2 * i + 1] - above);
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData data = mChart.getLineData();
        if (data == null || indices == null) return;
        for (Highlight h : indices) {
            LineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isDrawHighlightIndicatorsEnabled() || data.getEntryForHighlight(h) == null) continue;
            MPPointD p = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(h.getX(), h.getY());
            drawHighlightLines(c, (float) p.x, (float) p.y, set.getHighLightColor());
        }
    }

    /** The pixel positions of a set's entries, as x0, y0, x1, y1, ... */
    private float[] pixels(LineDataSet set) {
        List<Entry> entries = set.getEntries();
        float[] points = new float[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            MPPointD p = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(entries.get(i).getX(), entries.get(i).getY());
            points[2 * i] = (float) p.x;
            points[2 * i + 1] = (float) p.y;
        }
        return points;
    }

    /** Straight segments between the points, or curves whose tangent at each point follows its neighbours. */
    private static Path linePath(LineDataSet.Mode mode, float[] points) {
        Path path = new Path();
        int n = points.length / 2;
        path.moveTo(points[0], points[1]);
        for (int i = 1; i < n; i++) {
            if (mode == LineDataSet.Mode.CUBIC_BEZIER) {
                int before = Math.max(i - 2, 0);
                int next = Math.min(i + 1, n - 1);
                float c1x = points[2 * (i - 1)] + (points[2 * i] - points[2 * before]) * CUBIC_INTENSITY;
                float c1y = points[2 * (i - 1) + 1] + (points[2 * i + 1] - points[2 * before + 1]) * CUBIC_INTENSITY;
                float c2x = points[2 * i] - (points[2 * next] - points[2 * (i - 1)]) * CUBIC_INTENSITY;
                float c2y = points[2 * i + 1] - (points[2 * next + 1] - points[2 * (i - 1) + 1]) * CUBIC_INTENSITY;
                path.cubicTo(c1x, c1y, c2x, c2y, points[2 * i], points[2 * i + 1]);
            } else {
                path.lineTo(points[2 * i], points[2 * i + 1]);
            }
        }
        return path;
    }
}
