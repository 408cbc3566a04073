/*
 * Declares the Retrofit endpoints for accounts, profile, file upload, version lookup and health
 * records such as ECG, PPG, step and motion data. The companion builds one shared implementation
 * through BaseApi against serverUrl. Request bodies arrive prebuilt from callers, and methods that
 * need auth take the token as a header argument. Depending on the method, replies come back either
 * wrapped in ApiResult or as model types directly, so callers unwrap them accordingly.
 */
package com.melvira.emphealth.api

import com.melvira.emphealth.base.BaseApi
import com.melvira.emphealth.model.HistoryDataResult
import com.melvira.emphealth.model.HistoryPpgResult
import com.melvira.emphealth.model.HistoryResult
import com.melvira.emphealth.model.LoginResult
import com.melvira.emphealth.model.UploadResult
import com.melvira.emphealth.model.UserInfo
import com.melvira.emphealth.model.VersionResult
import com.google.gson.JsonObject

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface UserApi {
    @POST("/s-user/api/v2/user/login")
    fun login(@Body body: RequestBody): Observable<LoginResult>
    @POST("/s-user/api/v2/user/register")
    fun logon(@Body body: RequestBody): Observable<Long>
    @PUT("/s-user/api/v2/user/retrieveUserPass")
    fun retrieve(@Body body: RequestBody): Observable<Unit>
    @GET("/s-user/api/v2/user/getCode")
    fun getCode(@Query("userName") username: String): Observable<ApiResult<String>>

    @PUT("/s-user/api/v2/user/cancellation")
    fun logout(@Header("token") token: String?, @Body body: RequestBody): Observable<ApiResult<String>>
    @POST("/s-xcx/api/v4/app/checkWxInfo")
    fun getInfo(@Body body: RequestBody): Observable<UserInfo>
    @PUT("/s-xcx/api/v3/ex/info/updUserInfo")
    fun setInfo(@Body body: RequestBody): Observable<Unit>
    /**
     * Both parts come fully formed from the caller, including their form-field names.
     */
    @Multipart
    @POST("/s-file/api/file/uploads")
    fun uploadFile(@Part file: MultipartBody.Part, @Part type: MultipartBody.Part): Observable<UploadResult>
    @GET("/s-xcx/api/v6/fw/findSurfaceVersion")
    fun getVersion(@Query("type") type: String, @Query("fw") ver: String? = null): Observable<VersionResult>
    /**
     * Three methods hit the same path: this one returns a Call without a token header, while the
     * next two send the token and return either an Observable or a Call with the ApiResult
     * envelope.
     */
    @GET("/s-user/api/v2/user/expireToken")
    fun expireToken(): Call<Unit>
    @GET("/s-user/api/v2/user/expireToken")
    fun expireToken2(@Header("token") token: String?): Observable<ApiResult<String>>
    @GET("/s-user/api/v2/user/expireToken")
    fun expireToken3(@Header("token") token: String?): Call<ApiResult<String>>
    @GET("/s-xcx/api/v4/ecg/findEcgsByDate")
    fun getHistory(@Query("date") date: String, @Query("userId") userId: Long): Observable<HistoryResult>
    /**
     * userId is nullable, and a null value drops the userId query parameter; listPpg below behaves
     * the same way.
     */
    @GET("/s-xcx/api/v5/eps/findcoData")
    fun listHistory(@Query("type") type: Int, @Query("startTime") begin: String, @Query("endTime") end: String, @Query("userId") userId: Long?): Observable<HistoryDataResult>

    @POST("/s-motion/api/v6/addMotion")
    fun addMotion(@Header("token") token: String?, @Body body: RequestBody): Observable<ApiResult<String>>
    @POST("/s-xcx/api/v4/ecg/addWxEcgs")
    fun addEcgs(@Header("token") token: String?, @Body body: RequestBody): Observable<Unit>
    @POST("/s-xcx/api/v5/eps/addCoData")
    fun addSteps(@Header("token") token: String?, @Body body: RequestBody): Observable<String>
    @DELETE("/s-motion/api/v6/DelMotionById")
    fun delMotionById(@Header("token") token: String?, @Query("V6MotionId")  motionId: Int): Observable<ApiResult<String>>
    @POST("/s-xcx/api/v5/eps/addPpg")
    fun addPpgs(@Header("token") token: String?, @Body body: RequestBody): Observable<String>
    @POST("/s-user/api/v1/feed/addFeed")
    fun addFeed(@Body body: RequestBody): Observable<Unit>
    @POST("/s-xcx/api/v5/eps/addEcgChart")
    fun addEcgChart(@Header("token") token: String?, @Body body: RequestBody): Observable<ApiResult<String>>

    /**
     * The find methods return ApiResult with a raw JsonObject payload, which may be null, so
     * callers parse the fields themselves.
     */
    @POST("/s-motion/api/v6/findMotionByPager")
    fun findMotionByPager(@Header("token") token: String?, @Body body: RequestBody): Observable<ApiResult<JsonObject?>>
    @GET("/s-motion/api/v6/findMotionsInfo")
    fun findMotionsInfoById(@Header("token") token: String?, @Query("v6MotionId") id: String): Observable<ApiResult<JsonObject?>>
    @POST("/s-motion/api/v6/findMotionWeek")
    fun findMotionWeek(@Header("token") token: String?, @Body body: RequestBody): Observable<ApiResult<JsonObject?>>
    @POST("/s-xcx/api/v5/eps/findEcgChartsByPager")
    fun findEcgCharts(@Header("token") token: String?, @Body body: RequestBody): Observable<ApiResult<JsonObject?>>
    @GET("/s-xcx/api/v5/eps/findEcgChartsById")
    fun findEcgChartById(@Header("token") token: String?, @Query("v3EcgChartId") id: Int): Observable<ApiResult<JsonObject?>>
    @GET("/s-xcx/api/v5/eps/findPpgs")
    fun listPpg(@Query("type") type: Int, @Query("startTime") begin: String, @Query("endTime") end: String, @Query("userId") userId: Long?): Observable<HistoryPpgResult>

    /**
     * Same streaming download as DownloadApi, but it goes through the client that BaseApi builds
     * and passes no progress callback.
     */
    @GET
    @Streaming
    fun download(@Url url: String): Observable<ResponseBody>

    companion object {
        // Created on first access and reused afterwards; by lazy synchronizes that first creation
        // by default.
        val api: UserApi by lazy {
            BaseApi.api(BaseApi.serverUrl, UserApi::class.java)
        }
    }
}
