/*
 * Five nullable Int fields defaulting to null, and after clear() an instance equals a freshly
 * constructed one.
 */
package com.melvira.emphealth.datas

data class voHeartv6Motion (

    var rsTime: Int? = null,
    var rzTimr: Int? = null,
    var nlTimeY: Int? = null,
    var nlTimeN: Int? = null,
    var jxTime: Int? = null
) {

    fun clear() {
        rsTime = null
        rzTimr = null
        nlTimeY = null
        nlTimeN = null
        jxTime = null
    }
}
