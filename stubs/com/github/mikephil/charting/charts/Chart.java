// Replacement for the chart library's chart base: a view that keeps its data, description, legend and marker, draws the no-data text when the data is null, and highlights the entry nearest a tap.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected DataRenderer mRenderer;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Highlight[] mIndicesToHighlight;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private IMarker mMarker;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.DKGRAY;
    private boolean mHighlightPerTapEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;

    public Chart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Draws the data, which is not null, with everything around it. */
    protected abstract void drawChart(Canvas c);

    /** The entry nearest to a tap at (x, y), or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    public T getData() {
        return mData;
    }

    /** Sets the data to show (null shows the no-data text) and drops the highlight. */
    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    /** The data is measured at each draw, so a change to it only needs a redraw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public String getNoDataText() {
        return mNoDataText;
    }

    public void setNoDataText(String text) {
        mNoDataText = text == null ? "" : text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
        invalidate();
    }

    /** Animations are not played: the chart is drawn again at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setRenderer(DataRenderer renderer) {
        if (renderer != null) mRenderer = renderer;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /** Kept for the app; the chart has no fling to slow down. */
    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    /** Highlights these entries; null or empty clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    protected boolean hasHighlight() {
        return mIndicesToHighlight != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mNoDataTextColor);
            paint.setTextSize(Utils.dp(12f));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, Utils.baselineFor(paint, getHeight() / 2f), paint);
            return;
        }
        drawChart(canvas);
    }

    /** A tap highlights the nearest entry; a tap on the highlighted entry clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighlightPerTapEnabled) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            if (h == null || (mIndicesToHighlight != null && h.equalTo(mIndicesToHighlight[0]))) {
                highlightValues(null);
            } else {
                highlightValues(new Highlight[]{h});
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The height the legend takes at the bottom: none when it is off or no set has a label. */
    protected float getLegendHeight() {
        if (!mLegend.isEnabled() || mData == null) return 0f;
        for (DataSet<?> set : mData.getDataSets()) {
            if (!set.getLabel().isEmpty()) return Utils.textHeight(legendPaint()) + Utils.dp(8f);
        }
        return 0f;
    }

    protected void drawLegend(Canvas c) {
        if (getLegendHeight() == 0f) return;
        Paint paint = legendPaint();
        float size = Utils.dp(mLegend.getTextSize());
        float x = getPaddingLeft() + Utils.dp(4f);
        float centerY = getHeight() - getPaddingBottom() - Utils.dp(4f) - Utils.textHeight(paint) / 2;
        for (DataSet<?> set : mData.getDataSets()) {
            if (set.getLabel().isEmpty()) continue;
            if (mLegend.getForm() != Legend.LegendForm.NONE) {
                Paint form = new Paint();
                form.setColor(set.getColor());
                c.drawRect(x, centerY - size / 2, x + size, centerY + size / 2, form);
                x += size + Utils.dp(4f);
            }
            c.drawText(set.getLabel(), x, Utils.baselineFor(paint, centerY), paint);
            x += paint.measureText(set.getLabel()) + Utils.dp(8f);
        }
    }

    private Paint legendPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mLegend.getTextColor());
        paint.setTextSize(Utils.dp(mLegend.getTextSize()));
        return paint;
    }

    protected void drawDescription(Canvas c) {
        if (!mDescription.isEnabled() || mDescription.getText().isEmpty()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mDescription.getTextColor());
        paint.setTextSize(Utils.dp(mDescription.getTextSize()));
        paint.setTextAlign(mDescription.getTextAlign());
        MPPointF position = mDescription.getPosition();
        float x = position != null ? position.x : getWidth() - getPaddingRight() - Utils.dp(4f);
        float y = position != null ? position.y : getHeight() - getPaddingBottom() - Utils.dp(4f);
        c.drawText(mDescription.getText(), x, y, paint);
    }
}
