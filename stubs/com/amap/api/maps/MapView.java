// Replacement for the AMap map SDK (its engine is a native library that cannot load here): a plain view that draws what its map is given.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final AMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    // There are no map tiles to load or cache: the lifecycle calls only start and stop the own-location updates.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        map.resumeMyLocation();
    }

    public void onPause() {
        map.pauseMyLocation();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.pauseMyLocation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.applyPendingCamera();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }
}
