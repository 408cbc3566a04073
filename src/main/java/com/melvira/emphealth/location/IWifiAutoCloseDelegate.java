/*
 * Callbacks a location service uses to report each fix's success or failure, screen state and
 * connectivity, plus a usefulness check and one-time setup.
 */
package com.melvira.emphealth.location;

import android.content.Context;

public interface IWifiAutoCloseDelegate {
    void onLocateSuccess(Context context, boolean isScreenOn, boolean isWifiConnected);
    void onLocateFail(Context context, int errorCode, boolean isScreenOn, boolean isWifiConnected);
    boolean isUseful(Context context);
    void initOnServiceStarted(Context context);
}
