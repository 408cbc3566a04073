package com.melvira.emphealth.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.melvira.emphealth.R;

import java.util.List;

/**
 * Intents and the notification of the workout recording service.
 */
public class Utils {
    private static final String CLOSE_ACTION = "com.melvira.emphealth.location.CLOSE";
    private static final String CHANNEL_ID = "location";

    /** Broadcasting this intent ends the recording service. */
    public static Intent getCloseBrodecastIntent() {
        return new Intent(CLOSE_ACTION);
    }

    public static IntentFilter getCloseServiceFilter() {
        return new IntentFilter(CLOSE_ACTION);
    }

    /**
     * The intent aimed at the one service that answers it; null when none or several do. An intent
     * that already names its component is returned as it is.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        if (implicitIntent == null || implicitIntent.getComponent() != null) return implicitIntent;
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (services == null || services.size() != 1) return null;
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
        return explicitIntent;
    }

    /** The notification shown while a workout is recorded. */
    public static Notification buildNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("运动记录中")
                .setOngoing(true)
                .build();
    }
}
