// Replacement for the AMap map SDK (its engine is a native library that cannot load here): a marker on the map, drawn by the map view.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private final MarkerOptions options;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    /** Draws the icon with its bottom centre on the marker's point, or a plain dot without an icon. */
    public void draw(Canvas canvas, Paint paint) {
        if (options.position == null) return;
        PointF point = map.toScreen(options.position);
        Bitmap bitmap = options.icon == null ? null : options.icon.bitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(point.x, point.y, 12, paint);
        }
    }
}
