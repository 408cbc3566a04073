/*
 * Retrofit interface for streaming downloads from any URL, with a factory that builds its own
 * OkHttp client for each call. Every response passes the shared status check, which turns non-200
 * replies into exceptions, and a progress interceptor that is handed the caller's callback.
 */
package com.melvira.emphealth.api

import com.melvira.emphealth.base.BaseApi
import com.melvira.emphealth.base.TokenExpireException
import com.melvira.emphealth.download.ProgressInterceptor

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {
    @GET
    @Streaming
    fun download(@Url url: String): Observable<ResponseBody>

    companion object {
        /** The status check that the server APIs share. */
        val statusCheck = Interceptor {
            val req = it.request()
            val res = it.proceed(req)
            // Only 200 passes; any other response is closed, then 401 throws
            // TokenExpireException, and other codes throw RuntimeException with a message.
            if (res.code == 200) res
            else {
                // Closing before throwing frees the connection, since the caller never receives
                // this response.
                res.close()
                throw if (res.code == 401) TokenExpireException()
                else RuntimeException(when (res.code) {
                    400 -> "请求参数错误，无法解析"
                    403 -> "服务器拒绝请求(权限不足,请联系管理人员"
                    404 -> "资源不存在"
                    405 -> "请求方式错误"
                    409 -> "冲突"
                    417 -> "执行失败"
                    else -> "服务器内部错误: ${res.code}"
                })
            }
        }

        // Each call builds a new client and Retrofit instance, so every download gets its own
        // callback.
        fun api(callback: (current: Long, count: Long, pcnt: Int) -> Unit): DownloadApi = Retrofit.Builder().apply {
            baseUrl(BaseApi.serverUrl)
            val oc = OkHttpClient().newBuilder().apply {
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(5, TimeUnit.SECONDS)
                cache(null)
                // Added first, statusCheck is the outer interceptor and checks whatever
                // ProgressInterceptor returns from proceed.
                addInterceptor(statusCheck)
                addInterceptor(ProgressInterceptor(callback))
            }.build()
            client(oc)
            addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        }.build().create(DownloadApi::class.java)
    }
}
