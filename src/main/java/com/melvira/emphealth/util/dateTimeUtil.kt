package com.melvira.emphealth.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object dateTimeUtil {
    /**
     * Epoch milliseconds given as text, in the pattern. Text that is not a number is returned as it
     * is, so a chart label never fails.
     */
    fun stampToDate(stamp: String, pattern: String): String {
        val ms = stamp.trim().toLongOrNull() ?: return stamp
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(ms))
    }
}
