/*
 * Mutable result holding a nullable Gson array of records plus integer total and size.
 */
package com.melvira.emphealth.model

import com.google.gson.JsonArray

data class sportListResult(
    var records: JsonArray?,
    var total: Int,
    var size: Int
)
