package com.melvira.emphealth.util.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed settings per preferences file (the app uses "def2"). The services run in the app's one
 * process, so plain SharedPreferences are the one store that they and the screens share. A missing
 * key reads as the default; putString with null removes the key.
 */
public class PreferencesProviderUtils {
    private static SharedPreferences prefs(Context context, String spName) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String spName, String key, String def) {
        return prefs(context, spName).getString(key, def);
    }

    public static void putString(Context context, String spName, String key, String value) {
        if (value == null) prefs(context, spName).edit().remove(key).apply();
        else prefs(context, spName).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String spName, String key, int def) {
        return prefs(context, spName).getInt(key, def);
    }

    public static void putInt(Context context, String spName, String key, int value) {
        prefs(context, spName).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String spName, String key, long def) {
        return prefs(context, spName).getLong(key, def);
    }

    public static void putLong(Context context, String spName, String key, long value) {
        prefs(context, spName).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String spName, String key, boolean def) {
        return prefs(context, spName).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String spName, String key, boolean value) {
        prefs(context, spName).edit().putBoolean(key, value).apply();
    }
}
