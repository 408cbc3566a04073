/*
 * Three nullable strings plus an insertion-ordered LinkedHashMap of voHealMap values.
 */
package com.melvira.emphealth.datas

import java.util.LinkedHashMap

data class voHealth (
    var avgDistance: String? = null,
    var avgHeart: String? = null,
    var avgStep: String? = null,
    var voHealMap :LinkedHashMap<String,voHealMap>?  =null
) {

    fun clear() {
        avgDistance = null
        avgHeart  = null
        avgStep = null
        // Drops the reference without emptying the map.
        voHealMap = null
    }
}
