// Replacement for the AMap map SDK (its engine is a native library that cannot load here): how the map shows the device's own location.
package com.amap.api.maps.model;

import android.graphics.Color;

public class MyLocationStyle {
    private long interval = 1000;
    private int myLocationType;
    private int strokeColor = Color.BLUE;
    private int radiusFillColor = Color.argb(64, 0, 0, 255);

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }
}
