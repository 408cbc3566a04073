// Replacement for the AMap location SDK (its engine is a native library that cannot load here): a fix, taken over from Android's location service.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;

    public AMapLocation(Location location, int errorCode) {
        super(location);
        this.errorCode = errorCode;
    }

    /** 0 for a good fix. */
    public int getErrorCode() {
        return errorCode;
    }
}
