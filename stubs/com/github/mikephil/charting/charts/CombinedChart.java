// Replacement for the chart library's combined chart: a chart view of line and scatter data together, the lines drawn first.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.dataprovider.ScatterDataProvider;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;

/**
 * Shows only line and scatter data, lines first; the library's combined chart also takes bar,
 * bubble and candle data.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> implements LineDataProvider, ScatterDataProvider {
    {
        final LineChartRenderer lines = new LineChartRenderer(this, mAnimator, mViewPortHandler);
        final ScatterChartRenderer scatters = new ScatterChartRenderer(this, mAnimator, mViewPortHandler);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override
            public void drawData(Canvas c) {
                lines.drawData(c);
                scatters.drawData(c);
            }

            @Override
            public void drawValues(Canvas c) {
                lines.drawValues(c);
                scatters.drawValues(c);
            }

            /** A highlight counts the line sets first, then the scatter sets. */
            @Override
            public void drawHighlighted(Canvas c, Highlight[] indices) {
                lines.drawHighlighted(c, indices);
                LineData lineData = getLineData();
                int lineSets = lineData == null ? 0 : lineData.getDataSetCount();
                Highlight[] scatterIndices = new Highlight[indices.length];
                for (int i = 0; i < indices.length; i++) {
                    // The library picks the sub-data by a highlight's data index; here the set
                    // index is shifted instead, so with 2 line sets, set index 3 becomes scatter
                    // set 1.
                    scatterIndices[i] = new Highlight(indices[i].getX(), indices[i].getY(), indices[i].getDataSetIndex() - lineSets);
                }
                scatters.drawHighlighted(c, scatterIndices);
            }
        };
    }

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    @Override
    public ScatterData getScatterData() {
        return mData == null ? null : mData.getScatterData();
    }
}
