/*
 * Exposes the device's OS release string, model and brand, read from android.os.Build on every
 * access.
 */
package com.melvira.emphealth.util

import android.os.Build

object SystemUtil {

    val systemVersion: String
        get() = Build.VERSION.RELEASE

    val systemModel: String
        get() = Build.MODEL

    val deviceBrand: String
        get() = Build.BRAND
}
