/*
 * Mutable data class holding two nullable strings and a Gson JsonArray, and clear() sets all three
 * back to null.
 */
package com.melvira.emphealth.datas

import com.google.gson.JsonArray

data class voAltitude(
    var maxAlt: String? = null,
    var minAlt: String? = null,
    var voHealthInfos: JsonArray?  = null
){

    fun clear() {
        maxAlt = null
        minAlt = null
        voHealthInfos =null
    }
}
