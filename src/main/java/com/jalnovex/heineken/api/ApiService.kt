/*
 * Declares the REST endpoints for login, app data and analytics, and builds the client that calls
 * them. create() puts a header interceptor and then header-level logging, with Authorization
 * redacted, onto an OkHttp client with 60 s timeouts, and wraps it in Retrofit with RxJava2 and
 * Gson support. Every request passes through AddHeaderInterceptor, which adds the platform,
 * version, build and device id, and adds a bearer token only once AppSingleton holds a login. The
 * companion also derives media and help URLs from the same host, some of which FileType uses.
 */
package com.jalnovex.heineken.api

import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.api.responses.LoginResponse
import com.jalnovex.heineken.model.AppData
import com.jalnovex.heineken.request.SendEventsRequest
import com.jalnovex.heineken.response.SendEventsResponse
import com.jalnovex.heineken.utils.Device
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {

    //region REST SERVICES
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("login") login: String,
              @Field("password") password: String): Observable<Result<LoginResponse>>

    @POST("infoapp")
    fun getData(): Observable<Result<AppData>>

    /**
     * Returning Response lets the caller check the status code, because a non-2xx reply is
     * returned, not thrown.
     */
    @POST("analytics")
    suspend fun postAnalytics(@Body items: SendEventsRequest): Response<SendEventsResponse>
    //endregion

    //region FACTORY
    companion object Factory {
        // The API server; the api.url setting points the app at another one
        private val API_URL: String = System.getProperty("api.url", "https://api.sample.example/")

        // Each call builds a new client and service, so callers should keep the instance.
        fun create(): ApiService {
            val logging = HttpLoggingInterceptor()
            // set your desired log level
            logging.level = HttpLoggingInterceptor.Level.HEADERS
            // keep the bearer token out of the logs
            logging.redactHeader("Authorization")
            // The header interceptor is added before logging, so the logged request already
            // carries the added headers, token masked by the redaction.
            val httpClient = OkHttpClient.Builder().addInterceptor(AddHeaderInterceptor())
                    .addInterceptor(logging)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(API_URL + API_URL_BASE)
                    .client(httpClient)
                    .build()
            return retrofit.create(ApiService::class.java)
        }

        private const val API_URL_BASE = "ws/api/mercado/"

        // These sit outside the ws/api path but follow any api.url override.
        val NO_PDFS_URL = API_URL + "images/mercadodistribuidores/"
        val ICONOS_AND_LOGOS_URL = API_URL + "images/appmercado/icon/"
        val IMAGES_AND_PDFS_URL = API_URL + "images/appmercado/"
        val HELP_URL = API_URL + "mercado/help"
    }
    //endregion

    //region INTERCEPTOR
    class AddHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            //Add Global Params into Header Requests
            val builder = chain.request().newBuilder()
            builder.addHeader("sistema", OSConstants.Android.value)
            builder.addHeader("version", "2.09")
            builder.addHeader("compilation", "3")
            builder.addHeader("terminalcode", Device.ANDROID_ID)
            // The login is read on each request, so a login stored later applies to the next call
            // without rebuilding the client.
            val login = AppSingleton.instance.login
            if (login != null) {
                builder.addHeader("Authorization", "Bearer " + login.token)
            }
            return chain.proceed(builder.build())
        }
    }
    //endregion
}
