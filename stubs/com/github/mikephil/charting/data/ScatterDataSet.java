// Replacement for the chart library's scatter data set: entries drawn as separate shapes, with an optional hole in each.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {
    private ScatterChart.ScatterShape mShape = ScatterChart.ScatterShape.SQUARE;
    private float mShapeSize = 8f;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadius = 0f;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public ScatterChart.ScatterShape getScatterShape() {
        return mShape;
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        if (shape != null) mShape = shape;
    }

    /** In dp. */
    public float getScatterShapeSize() {
        return mShapeSize;
    }

    public int getScatterShapeHoleColor() {
        return mHoleColor;
    }

    public void setScatterShapeHoleColor(int color) {
        mHoleColor = color;
    }

    /** In dp; 0 draws no hole. */
    public float getScatterShapeHoleRadius() {
        return mHoleRadius;
    }

    public void setScatterShapeHoleRadius(float radius) {
        mHoleRadius = radius;
    }
}
