/*
 * Five immutable fields; testTime is kept as a String, duration and aveHeart as Int.
 */
package com.melvira.emphealth.model

data class EcgChartListData(
    val v3EcgChartId: Int,
    val testTime: String,
    val duration:Int,
    val equName:String,
    val aveHeart:Int
)
