package com.melvira.emphealth.base

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvira.emphealth.Application
import com.melvira.emphealth.api.ApiResult
import com.melvira.emphealth.api.ApiResult2
import com.melvira.emphealth.api.DownloadApi
import com.melvira.emphealth.api.Gsons
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Builds the server APIs. Every JSON answer of the server is the envelope {code, msg, data}: code
 * 200 is success, any other code fails with msg as the error's message. A declared ApiResult or
 * ApiResult2 gets the whole envelope; any other declared type gets data (Unit when data is null).
 */
object BaseApi {
    /**
     * The system property emphealth.server points the app at another server, e.g.
     * -Demphealth.server=http://127.0.0.1:8080/ in runs and tests.
     */
    val serverUrl: String = System.getProperty("emphealth.server") ?: "https://server.example/"

    fun <T> api(url: String, clazz: Class<T>): T = Retrofit.Builder().apply {
        baseUrl(url)
        val oc = OkHttpClient().newBuilder().apply {
            connectTimeout(10, TimeUnit.SECONDS)
            // Calls that declare no token header are sent with the logged-in user's token.
            addInterceptor {
                val req = it.request()
                val token = Application.application.userToken
                if (req.header("token").isNullOrBlank() && !token.isNullOrBlank())
                    it.proceed(req.newBuilder().header("token", token).build())
                else it.proceed(req)
            }
            addInterceptor(DownloadApi.statusCheck)
            // Then the envelope's code.
            addInterceptor {
                val res = it.proceed(it.request())
                if (res.body?.contentType()?.subtype == "json") {
                    val envelope = parse(res.peekBody(Long.MAX_VALUE).string())
                    if (envelope is JsonObject && envelope.has("code") && envelope.get("code").asInt != 200) {
                        val msg = envelope.get("msg")
                        throw RuntimeException(if (msg == null || msg.isJsonNull) "服务器内部错误: ${envelope.get("code")}" else msg.asString)
                    }
                }
                res
            }
        }.build()
        client(oc)
        addConverterFactory(EnvelopeConverterFactory)
        addCallAdapterFactory(MainThreadCallAdapterFactory)
    }.build().create(clazz)

    private fun parse(text: String): JsonElement? = try {
        JsonParser.parseString(text)
    } catch (e: Exception) {
        null
    }

    /** Reads an answer into the declared type by the envelope rule above. */
    private object EnvelopeConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
            val raw = getRawType(type)
            return Converter<ResponseBody, Any> { body ->
                val text = body.use { it.string() }
                val json = parse(text)
                if (raw == ApiResult::class.java || raw == ApiResult2::class.java) {
                    Gsons.gson.fromJson<Any>(text, type)
                } else {
                    val data = if (json is JsonObject && json.has("code")) json.get("data") else json
                    when {
                        json == null && raw == String::class.java -> text
                        data == null || data.isJsonNull || raw == Unit::class.java -> Unit
                        raw == String::class.java && !data.isJsonPrimitive -> data.toString()
                        else -> Gsons.gson.fromJson<Any>(data, type)
                    }
                }
            }
        }
    }

    /**
     * Requests run on the io scheduler and their results are delivered on the main thread, where
     * the screens touch their views.
     */
    private object MainThreadCallAdapterFactory : CallAdapter.Factory() {
        private val rx = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())

        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            @Suppress("UNCHECKED_CAST")
            val adapter = rx.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
            if (getRawType(returnType) != Observable::class.java) return adapter
            return object : CallAdapter<Any, Any> {
                override fun responseType(): Type = adapter.responseType()
                override fun adapt(call: Call<Any>): Any =
                    (adapter.adapt(call) as Observable<*>).observeOn(AndroidSchedulers.mainThread())
            }
        }
    }
}
