/*
 * Five immutable fields; ecgFilterSignals arrives as one Gson JsonPrimitive value, not an array.
 */
package com.melvira.emphealth.model

import com.google.gson.JsonPrimitive

data class EcgChartResult(
    val ecgcType: String,
    val testTime: String,
    val duration:Int,
    val aveHeart:Int,
    val ecgFilterSignals:JsonPrimitive
)
