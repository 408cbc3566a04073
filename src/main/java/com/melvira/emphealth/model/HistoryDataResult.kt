/*
 * The avg fields, clos, dists and steps are Strings while every min and max field is a Long;
 * voCoDataHS holds a list of VoCoDataH.
 */
package com.melvira.emphealth.model

data class HistoryDataResult(
    val avgDbp: String,
    val avgSbp: String,
    val avgSpo2: String,
    val clos: String,
    val dists: String,
    val maxDbp: Long,
    val maxSbp: Long,
    val maxSpo2: Long,
    val minDbp: Long,
    val minSbp: Long,
    val minSpo2: Long,
    val steps: String,
    val voCoDataHS: List<VoCoDataH>
)
