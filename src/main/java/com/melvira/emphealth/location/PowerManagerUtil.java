/*
 * Tells, through one shared instance, whether the device is interactive, which is when its screen
 * is on.
 */
package com.melvira.emphealth.location;

import android.content.Context;
import android.os.PowerManager;

public class PowerManagerUtil {
    private static final PowerManagerUtil instance = new PowerManagerUtil();

    public static PowerManagerUtil getInstance() {
        return instance;
    }

    public boolean isScreenOn(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service reads as screen off.
        return manager != null && manager.isInteractive();
    }
}
