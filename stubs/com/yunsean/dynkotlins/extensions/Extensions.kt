// Replacement for the author's Kotlin helper library com.yunsean.dynkotlins: preferences, dates, dimensions, text, toasts and logging helpers.
package com.yunsean.dynkotlins.extensions

import android.app.Application
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Preferences: values are kept as strings, in the file "DEFAULT" unless another is named.

fun Context?.readPref(key: String, prefName: String? = null): String? =
        this?.getSharedPreferences(prefName ?: "DEFAULT", Context.MODE_PRIVATE)?.getString(key, null)

fun readPref(context: Context, key: String): String? = context.readPref(key)

fun Context.savePref(key: String, value: Any?, prefName: String? = null) {
    getSharedPreferences(prefName ?: "DEFAULT", Context.MODE_PRIVATE).edit().putString(key, value?.toString()).apply()
}

@JvmName("savePrefOf")
fun savePref(context: Context, key: String, value: Any?, prefName: String? = null) = context.savePref(key, value, prefName)

// Dates: kdate is yyyy-MM-dd, kdateTime yyyy-MM-dd HH:mm:ss, ktime HH:mm:ss.

private const val DATE = "yyyy-MM-dd"
private const val DATE_TIME = "yyyy-MM-dd HH:mm:ss"

private fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

fun Date.kdate(): String = format(this, DATE)

fun Calendar?.kdate(): String = this?.let { format(it.time, DATE) } ?: ""

@JvmName("kdateOfCalendar")
fun kdate(calendar: Calendar?): String = calendar.kdate()

@JvmName("kdateOfDate")
fun kdate(date: Date?): String = date?.kdate() ?: ""

fun Calendar.kdateTime(): String = format(time, DATE_TIME)

fun Long.kdateTime(pattern: String = DATE_TIME): String = format(Date(this), pattern)

fun Date.kdateTime(pattern: String = DATE_TIME): String = format(this, pattern)

fun String.kdateTime(): Date? = try {
    SimpleDateFormat(DATE_TIME, Locale.getDefault()).parse(this)
} catch (e: ParseException) {
    null
}

@JvmName("kdateTimeOfString")
fun kdateTime(text: String): Date? = text.kdateTime()

@JvmName("kdateTimeOfCalendar")
fun kdateTime(calendar: Calendar): String = calendar.kdateTime()

fun ktime(date: Date): String = format(date, "HH:mm:ss")

fun Calendar.setTime(hour: Int, minute: Int, second: Int) {
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, second)
    set(Calendar.MILLISECOND, 0)
}

/** Full years from this date to now. */
fun Date.age(): Int {
    val birth = Calendar.getInstance().apply { time = this@age }
    val now = Calendar.getInstance()
    var years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
    val birthdayPassed = now.get(Calendar.MONTH) > birth.get(Calendar.MONTH) ||
            (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) >= birth.get(Calendar.DAY_OF_MONTH))
    if (!birthdayPassed) years--
    return years
}

// Dimensions

fun Context.dip2px(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun Context.dip2px(dp: Int): Int = dip2px(dp.toFloat())

@JvmName("dip2pxOf")
fun dip2px(context: Context, dp: Float): Int = context.dip2px(dp)

@JvmName("dip2pxOf")
fun dip2px(context: Context, dp: Int): Int = context.dip2px(dp)

fun px2dip(context: Context, px: Float): Float = px / context.resources.displayMetrics.density

// Views and text

fun TextView.text(): String = text?.toString() ?: ""

/** Calls block with the new text after each change. */
fun TextView.onChanged(block: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = block(s?.toString() ?: "")
    })
}

var View._visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

// Toasts

fun Context.toastex(message: String?) {
    Toast.makeText(this, message ?: "", Toast.LENGTH_SHORT).show()
}

fun Context.toastex(error: Throwable) = toastex(error.message ?: error.toString())

/** Shows the error's message through the running application. */
fun Throwable.toastex() {
    val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    app?.toastex(this)
}

// Logging

fun logis(msg: String) {
    Log.i("logis", msg)
}

fun loges(msg: String) {
    Log.e("loges", msg)
}
