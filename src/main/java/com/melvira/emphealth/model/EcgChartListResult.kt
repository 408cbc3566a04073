/*
 * All fields are var; records stays a nullable raw Gson JsonArray beside integer total and size.
 */
package com.melvira.emphealth.model

import com.google.gson.JsonArray

data class EcgChartListResult(
    var records: JsonArray?,
    var total: Int,
    var size: Int
)
