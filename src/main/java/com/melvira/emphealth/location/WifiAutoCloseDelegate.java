package com.melvira.emphealth.location;

import android.content.Context;

/**
 * Would wake the phone when a fix fails with the screen off and Wi-Fi gone. The app holds no
 * WAKE_LOCK permission, so it declares itself not useful and LocationService never calls it.
 */
public class WifiAutoCloseDelegate implements IWifiAutoCloseDelegate {
    @Override
    public boolean isUseful(Context context) {
        return false;
    }

    @Override
    public void initOnServiceStarted(Context context) {
    }

    @Override
    public void onLocateSuccess(Context context, boolean isScreenOn, boolean isWifiConnected) {
    }

    @Override
    public void onLocateFail(Context context, int errorCode, boolean isScreenOn, boolean isWifiConnected) {
    }
}
