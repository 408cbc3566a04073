// Replacement for the AMap location SDK (its engine is a native library that cannot load here): hands on to Android's LocationManager (GPS).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.isOnceLocation()) stopLocation();
            deliver(location);
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Asks for GPS fixes at the option's interval; they reach the listener on the main thread. */
    public void startLocation() {
        stopLocation();
        try {
            if (option.isLocationCacheEnable()) {
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) deliver(last);
            }
            // Only the GPS provider is asked, and a missing permission is just logged, so the
            // listener never hears of a failure; the SDK also locates by network and reports
            // failures as fixes with a non-zero error code.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f, gpsListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            Log.w("AMapLocationClient", "no location permission: " + e.getMessage());
        }
    }

    public void stopLocation() {
        if (!started) return;
        locationManager.removeUpdates(gpsListener);
        started = false;
    }

    private void deliver(Location location) {
        if (listener != null) listener.onLocationChanged(new AMapLocation(location, 0));
    }
}
