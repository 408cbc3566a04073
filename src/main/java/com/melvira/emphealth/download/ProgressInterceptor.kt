/*
 * Replaces each response body with a FileResponseBody, so the callback fires while the caller
 * reads the body, not when headers arrive.
 */
package com.melvira.emphealth.download

import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor(private val callback: (Long, Long, Int) -> Unit) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return response.newBuilder().body(
            FileResponseBody(
                response.body!!, callback
            )
        ).build()
    }

}
