/*
 * Mutable holder for one motion heart-rate sample; clear nulls every field so an instance can be
 * reused.
 */
package com.melvira.emphealth.datas

/**
 * 运动心率数据 voMotionHearts
 */
data class voMotionHearts (
    var ctime:String? = null,
    var dataTime:String? = null,
    var heart:Int? = null,
    var v6MotionHeart:Int? = null,
    var v6MotionId:Int? = null
) {
    fun clear(){
        ctime = null
        dataTime = null
        heart = null
        v6MotionHeart = null
        v6MotionId = null
    }
}
