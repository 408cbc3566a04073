/*
 * Reports the display width in pixels from the application's resources, whose display metrics
 * object is fetched once, when this object is first accessed.
 */
package com.melvira.emphealth.util

import android.content.res.Resources
import android.util.DisplayMetrics

import com.melvira.emphealth.Application

@Suppress("DEPRECATION")
object ScreenUtil {
    private val resources: Resources = Application.application.resources
    private val dm: DisplayMetrics = resources.displayMetrics

    val screenWidth: Float
        get() = dm.widthPixels.toFloat()
}
