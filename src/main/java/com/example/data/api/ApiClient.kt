/*
 * Builds one OkHttp client and a Retrofit AuthApiService on top of it, both tied to a
 * SessionManager. On the way out, each request passes through the custom interceptor and then the
 * logging interceptor. The custom one adds the JSON Accept and User-Agent headers and the stored
 * session token as a cookie. On the way back it stores any ax9_session value found in Set-Cookie.
 * The session manager's cookie jar is attached to the same client.
 */
package com.example.data.api

import android.util.Log
import com.example.data.session.SessionManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient(private val sessionManager: SessionManager) {

    val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * At BASIC level only the request and response lines are logged, not headers. The redactions
     * take effect if the level is raised to HEADERS or BODY.
     */
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        Log.d("DEMO_CLIENT_API", message)
    }.apply {
        level = HttpLoggingInterceptor.Level.BASIC
        redactHeader("Cookie")
        redactHeader("Set-Cookie")
        redactHeader("Authorization")
    }

    val okHttpClient: OkHttpClient

    init {
        okHttpClient = OkHttpClient.Builder()
            .cookieJar(sessionManager.getCookieJar())
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                val requestBuilder = originalRequest.newBuilder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "DEMO-CLIENT/1.0")

                // Inject the stored session token into the Cookie header if present
                val token = sessionManager.getSessionToken()
                if (!token.isNullOrBlank()) {
                    val existingCookie = originalRequest.header("Cookie")
                    // The token is not added if the outgoing request already has an ax9_session
                    // cookie. An existing "a=1" becomes "a=1; ax9_session=tok", and a missing or
                    // blank header becomes "ax9_session=tok".
                    if (existingCookie == null || !existingCookie.contains("ax9_session=")) {
                        val newCookieHeader = if (existingCookie.isNullOrBlank()) {
                            "ax9_session=$token"
                        } else {
                            "$existingCookie; ax9_session=$token"
                        }
                        requestBuilder.header("Cookie", newCookieHeader)
                    }
                }

                val modifiedRequest = requestBuilder.build()
                val response = chain.proceed(modifiedRequest)

                // Save any session token sent back in Set-Cookie headers
                response.headers("Set-Cookie").forEach { cookieHeader ->
                    if (cookieHeader.contains("ax9_session=")) {
                        // For "ax9_session=abc; Path=/; HttpOnly", the segment is "abc; Path=/;
                        // HttpOnly" and the value is "abc". A header like "ax9_session=;
                        // Max-Age=0" gives an empty value and leaves the stored token alone.
                        val segment = cookieHeader.substringAfter("ax9_session=")
                        val sessionValue = segment.substringBefore(";").trim()
                        if (sessionValue.isNotEmpty()) {
                            // If several Set-Cookie headers carry the cookie, each one is saved in
                            // turn and the last one stays.
                            sessionManager.saveSessionToken(sessionValue)
                        }
                    }
                }

                response
            }
            .addInterceptor(loggingInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    /**
     * This is declared after the init block, so okHttpClient is already assigned here. Moving it
     * above init would pass an uninitialized client. The api.base.url system property, when set,
     * replaces BASE_URL.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("api.base.url") ?: BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val apiService: AuthApiService = retrofit.create(AuthApiService::class.java)

    companion object {
        const val BASE_URL = "https://api.backend.example/"
    }
}
