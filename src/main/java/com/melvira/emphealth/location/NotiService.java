package com.melvira.emphealth.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * A service kept in the foreground by its notification while it records, and ended by the
 * broadcast of Utils.getCloseBrodecastIntent().
 */
public class NotiService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private BroadcastReceiver closeReceiver;

    /** Nothing binds to this service for an interface. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (closeReceiver == null) {
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The service binds itself, so stopping it alone would not destroy it:
                    // onDestroy runs here, and again when the system destroys it after stopSelf.
                    onDestroy();
                    stopSelf();
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(closeReceiver, Utils.getCloseServiceFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(closeReceiver, Utils.getCloseServiceFilter());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    /** Puts the service in the foreground with its notification. */
    public void applyNotiKeepMech() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, Utils.buildNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, Utils.buildNotification(this));
        }
    }

    public void unApplyNotiKeepMech() {
        stopForeground(true);
    }
}
