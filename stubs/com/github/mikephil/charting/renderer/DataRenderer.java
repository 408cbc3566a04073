// Replacement for the chart library's data renderer: draws a chart's data, value texts and highlighted entries on its canvas.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class DataRenderer {
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
    }

    public abstract void drawData(Canvas c);

    public abstract void drawValues(Canvas c);

    public abstract void drawHighlighted(Canvas c, Highlight[] indices);

    /** One value text of a set, centred on x with its baseline at y. */
    protected void drawValueText(Canvas c, DataSet<?> set, String text, float x, float y) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(Utils.dp(set.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(text == null ? "" : text, x, y, paint);
    }

    /** A vertical and a horizontal line across the content through a highlighted entry's position. */
    protected void drawHighlightLines(Canvas c, float x, float y, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.dp(1f));
        paint.setColor(color);
        RectF r = mViewPortHandler.getContentRect();
        c.drawLine(x, r.top, x, r.bottom, paint);
        c.drawLine(r.left, y, r.right, y, paint);
    }
}
