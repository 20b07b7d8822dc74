/*
 * Describes the backend endpoints as suspend functions, with paths relative to the Retrofit base
 * URL. Every call returns Response<ResponseBody>. A non-2xx status comes back as a Response
 * instead of throwing, and callers read the status and parse the raw body themselves. Request
 * bodies, whether typed models or maps, are serialized to JSON by the Moshi converter configured
 * in ApiClient.
 */
package com.example.data.api

import com.example.data.model.CreateLicenseRequest
import com.example.data.model.DeleteUserRequest
import com.example.data.model.LoginRequest
import com.example.data.model.RegisterRequest
import com.example.data.model.UpdateUserRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApiService {

    // --- Authentication ---

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<ResponseBody>

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ResponseBody>

    @GET("api/auth/me")
    suspend fun getMe(): Response<ResponseBody>

    @POST("api/auth/logout")
    suspend fun logout(): Response<ResponseBody>

    /**
     * The map is sent as a flat JSON object, for example {"email": "..."}.
     */
    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: Map<String, String>): Response<ResponseBody>

    // --- Dashboard Management ---

    @GET("api/dashboard/apps")
    suspend fun getApps(): Response<ResponseBody>

    @POST("api/dashboard/apps")
    suspend fun createApp(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("api/dashboard/licenses")
    suspend fun getLicenses(): Response<ResponseBody>

    @POST("api/dashboard/licenses")
    suspend fun createLicense(@Body request: CreateLicenseRequest): Response<ResponseBody>

    /**
     * Retrofit leaves out a query parameter whose value is null. So getUsers(null) sends no query
     * string, and appId is added only when a caller passes it.
     */
    @GET("api/dashboard/users")
    suspend fun getUsers(
        @Query("applicationId") applicationId: String?,
        @Query("appId") appId: String? = null
    ): Response<ResponseBody>

    @GET("api/dashboard/customers")
    suspend fun getCustomers(@Query("applicationId") applicationId: String?): Response<ResponseBody>

    @POST("api/dashboard/users")
    suspend fun createUser(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    @PATCH("api/dashboard/users")
    suspend fun updateUser(@Body request: UpdateUserRequest): Response<ResponseBody>

    /**
     * This delete sends the target in query parameters, while deleteUser below sends it in a JSON
     * body.
     */
    @DELETE("api/dashboard/users")
    suspend fun deleteUserQuery(
        @Query("id") id: String,
        @Query("userId") userId: String
    ): Response<ResponseBody>

    @HTTP(method = "DELETE", path = "api/dashboard/users", hasBody = true)
    suspend fun deleteUser(@Body request: DeleteUserRequest): Response<ResponseBody>

    @GET("api/dashboard/sessions")
    suspend fun getSessions(): Response<ResponseBody>

    @GET("api/dashboard/variables")
    suspend fun getVariables(): Response<ResponseBody>

    @GET("api/dashboard/files")
    suspend fun getFiles(): Response<ResponseBody>
}
