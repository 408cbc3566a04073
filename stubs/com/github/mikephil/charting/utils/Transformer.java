// Replacement for the chart library's transformer: maps data values to pixels in a chart's content rectangle.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f, mXMax = 1f, mYMin = 0f, mYMax = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** The value ranges that span the content rectangle, left to right and bottom to top. */
    public void setValueRange(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXMax = xMax;
        mYMin = yMin;
        mYMax = yMax;
    }

    public MPPointD getPixelForValues(float x, float y) {
        RectF r = mViewPortHandler.getContentRect();
        double px = mXMax > mXMin ? r.left + (x - (double) mXMin) / ((double) mXMax - mXMin) * r.width() : r.centerX();
        double py = mYMax > mYMin ? r.bottom - (y - (double) mYMin) / ((double) mYMax - mYMin) * r.height() : r.centerY();
        return new MPPointD(px, py);
    }
}
