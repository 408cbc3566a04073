// Replacement for the AMap location SDK (its engine is a native library that cannot load here): receives the fixes.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
