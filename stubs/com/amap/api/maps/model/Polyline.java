// Replacement for the AMap map SDK (its engine is a native library that cannot load here): a line on the map, drawn by the map view.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;

import com.amap.api.maps.AMap;

public class Polyline {
    private final AMap map;
    private final PolylineOptions options;

    public Polyline(AMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.removePolyline(this);
    }

    /** Draws each segment in its start point's colour, fading into the end point's colour with a gradient. */
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i + 1 < options.points.size(); i++) {
            PointF from = map.toScreen(options.points.get(i));
            PointF to = map.toScreen(options.points.get(i + 1));
            int fromColor = colorAt(i);
            int toColor = colorAt(i + 1);
            paint.setColor(fromColor);
            if (options.useGradient && fromColor != toColor) {
                paint.setShader(new LinearGradient(from.x, from.y, to.x, to.y, fromColor, toColor, Shader.TileMode.CLAMP));
            }
            canvas.drawLine(from.x, from.y, to.x, to.y, paint);
            paint.setShader(null);
        }
    }

    private int colorAt(int index) {
        if (options.colorValues.isEmpty()) return Color.BLUE;
        return options.colorValues.get(Math.min(index, options.colorValues.size() - 1));
    }
}
