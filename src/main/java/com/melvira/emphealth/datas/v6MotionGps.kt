/*
 * Holds one GPS sample of a motion, with all six fields nullable.
 */
package com.melvira.emphealth.datas

data class  v6MotionGps(
    var dataTime: String? = null,
    var altitude: Int? = null,
    var distance: Int? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var speed: Double? = null
)
{
    /**
     * Resets every field to null, so the same instance can be refilled.
     */
    fun clear() {
        dataTime = null
        altitude = null
        distance = null
        latitude = null
        longitude = null
        speed = null
    }
}
