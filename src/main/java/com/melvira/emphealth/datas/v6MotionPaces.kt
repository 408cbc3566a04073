/*
 * Holds one pace reading linked to a motion by its ids, with every field nullable.
 */
package com.melvira.emphealth.datas

data class v6MotionPaces(
    var ctime: String? = null,
    var dataTime: String? = null,
    var pace: Int? = null,
    var v6MotionId: Int? = null,
    var v6MotionPaceId: Int? = null
)
{
    /**
     * Nulls all five fields.
     */
    fun clear() {
        ctime = null
        dataTime = null
        pace = null
        v6MotionId = null
        v6MotionPaceId = null
    }
}
