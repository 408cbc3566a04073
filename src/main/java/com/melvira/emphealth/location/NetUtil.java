/*
 * Tells whether the phone's one active network is connected and is of a given kind, mobile data or
 * Wi-Fi, through one shared instance. Both checks read that same single network, so at most one of
 * them answers true at a time.
 */
package com.melvira.emphealth.location;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    private static final NetUtil instance = new NetUtil();

    public static NetUtil getInstance() {
        return instance;
    }

    /** Whether the mobile network is connected. */
    public boolean isMobileAva(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /** Whether Wi-Fi is connected. */
    public boolean isWifiCon(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    @SuppressWarnings("deprecation")
    private boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network gives false, and so does a connected
        // network of the other kind, e.g. isMobileAva while on Wi-Fi.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }
}
