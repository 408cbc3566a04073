/*
 * Mutable holder for one motion session's summary, with metrics kept as strings and only motionDay
 * numeric; clear nulls all nine fields for reuse.
 */
package com.melvira.emphealth.datas

/**
 * 运动信息
 */
data class voMotionInfo(
    var avgHeart:String? = null,
    var avgPace:String? = null,
    var avgSpeed:String? = null,
    var calorie:String? = null,
    var distance:String? = null,
    var motionDuration:String? = null,
    var startTime:String? = null,
    var steps:String? = null,
    var motionDay:Int? = null
) {
    /**
     * Leaves the object equal to a default-constructed instance.
     */
    fun clear(){
        avgHeart = null
        avgPace = null
        avgSpeed = null
        calorie = null
        distance = null
        motionDuration = null
        startTime = null
        steps = null
        motionDay = null
    }
}
