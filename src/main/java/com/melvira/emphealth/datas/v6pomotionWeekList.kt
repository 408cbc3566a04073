/*
 * Holds one dated motion entry with its distance, duration, heart rate, count and step figures,
 * all nullable.
 */
package com.melvira.emphealth.datas

data class v6pomotionWeekList(
    var motionDate: String? = null,
    var motionDistance: Int? = null,
    var motionDuration: Int? = null,
    var motionHeart: Int? = null,
    var motionNum: Int? = null,
    var motionStep: Int? = null
)
{
    /**
     * Sets all six fields back to null.
     */
    fun clear() {
        motionDate = null
        motionDistance = null
        motionDuration = null
        motionHeart = null
        motionNum = null
        motionStep = null
    }
}
