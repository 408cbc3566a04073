package com.melvira.emphealth.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Durations and times as the workout screens show them.
 */
public class timeUtil {
    /** Seconds as a clock, "HH:mm:ss": 3725 gives "01:02:05". */
    public static String secToTime(int sec) {
        if (sec <= 0) return "00:00:00";
        return String.format(Locale.CHINA, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    /** A short duration: "mm:ss" under an hour (330 gives "05:30"), "H:mm:ss" from an hour on. */
    public static String secToTime2(int sec) {
        if (sec <= 0) return "00:00";
        if (sec < 3600) return String.format(Locale.CHINA, "%02d:%02d", sec / 60, sec % 60);
        return String.format(Locale.CHINA, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    /** Epoch milliseconds in the pattern, local time; an empty pattern gives "yyyy-MM-dd HH:mm:ss". */
    public static String formatUTC(long ms, String pattern) {
        if (TextUtils.isEmpty(pattern)) pattern = "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
    }

    /** Whole seconds from start to end, both in epoch milliseconds. */
    public static long getDiffSec(long start, long end) {
        return (end - start) / 1000;
    }
}
