/*
 * Immutable record pairing integer averages of DBP, SBP and SpO2 with four string-typed fields.
 */
package com.melvira.emphealth.model

data class VoCoDataH(
    val avgDbp:Int,
    val avgSbp:Int,
    val avgSpo2:Int,
    val clo:String,
    val dist:String,
    val step:String,
    val time:String,
)
