/*
 * Immutable record of one PPG reading: date, integer value and string-typed ppgX, ppgY, ppgZ
 * fields.
 */
package com.melvira.emphealth.model

data class VoFindPpgGroup(
    val ppgDate:String,
    val ppgValue:Int,
    val ppgX:String,
    val ppgY:String,
    val ppgZ:String,
)
