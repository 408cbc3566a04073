/*
 * Envelope with the same three fields and types as ApiResult.
 */
package com.melvira.emphealth.api

data class ApiResult2<T>(
    val code: Long,
    val msg: String?,
    val data: T
)
