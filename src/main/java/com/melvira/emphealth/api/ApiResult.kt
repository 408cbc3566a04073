/*
 * Generic response envelope: numeric code, optional message and a typed payload.
 */
package com.melvira.emphealth.api

data class ApiResult<T>(
    val code: Long,
    val msg: String?,
    val data: T
)
