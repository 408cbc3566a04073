/*
 * Mutable holder of six nullable Gson values, two JSON arrays and four arbitrary JSON elements,
 * kept unparsed for callers to read.
 */
package com.melvira.emphealth.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement

data class motionInfoResult(
    var v6MotionGps: JsonArray?,
    var v6MotionPaces: JsonArray?,
    var voAltitude: JsonElement?,
    var voHealth: JsonElement?,
    var voHeart: JsonElement?,
    var voMotionInfo: JsonElement?
)
