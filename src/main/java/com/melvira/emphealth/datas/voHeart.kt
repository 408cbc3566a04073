/*
 * Nullable strings plus Gson values, where v6Motion accepts any JsonElement and v6MotionHearts
 * only a JsonArray.
 */
package com.melvira.emphealth.datas

import com.google.gson.JsonArray
import com.google.gson.JsonElement

data class voHeart(
    var avgHeart: String? = null,
    var maxHeart: String? = null,
    var v6Motion: JsonElement? = null,
    var v6MotionHearts: JsonArray? = null,
    var v6MotionId: String? = null,
    var voHearts: String? = null
) {

    /**
     * Nulls all six fields without changing the JSON objects they referenced.
     */
    fun clear() {
        avgHeart = null
        maxHeart = null
        v6Motion = null
        v6MotionHearts = null
        v6MotionId = null
        voHearts = null
    }
}
