/*
 * Holds weekly motion totals and averages, plus the week list kept as a Gson JsonArray rather than
 * typed objects.
 */
package com.melvira.emphealth.datas

import com.google.gson.JsonArray

data class v6MotionWeek(
    /** 平均心率 */
    var avgHeart: Int? = null,
    /** 平均步数 */
    var avgStepDay: Int? = null,
    var motionDays: Int? = null,
    var motionDistance: Int? = null,
    var motionNum: Int? = null,
    var sumDuration: Int? = null,
    var pomotionWeekList: JsonArray? = null

) {
    /**
     * Resets all seven fields to null, including the JsonArray reference.
     */
    fun clear() {
        avgHeart = null
        avgStepDay = null
        motionDays = null
        motionDistance = null
        motionNum = null
        sumDuration = null
        pomotionWeekList = null
    }
}
