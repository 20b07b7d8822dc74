/*
 * Creates an application on the server and returns it as a Result. The trimmed name goes to
 * createApp, and a successful reply is parsed using the cached user's id. Error responses and
 * exceptions both become failures.
 */
package com.example.data.repository

import com.example.data.model.AppItem
import org.json.JSONObject

internal suspend fun AuthRepository.createAppResult(name: String): Result<AppItem> {
    return try {
        val requestMap = mapOf(
            "name" to name.trim(),
            "version" to "1.0"
        )
        val response = apiService.createApp(requestMap)
        if (response.isSuccessful) {
            val bodyString = response.body()?.string() ?: "{}"
            val json = JSONObject(bodyString)
            // The first of "app", "data" or "application" that holds an object is parsed. If none
            // does, the whole body is treated as the app.
            val appObj = json.optJSONObject("app") ?: json.optJSONObject("data") ?: json.optJSONObject("application") ?: json
            val currentUser = sessionManager.getCachedUser()
            // Prefer a non-UUID owner id, otherwise fall back to a non-UUID account id
            val currentOwnerId = currentUser?.ownerId?.takeIf { value -> !isUuidString(value) } ?: currentUser?.accountId?.takeIf { value -> !isUuidString(value) }
            Result.success(parseSingleApp(appObj, name, currentOwnerId))
        } else {
            val code = response.code()
            val rawErrorBody = response.errorBody()?.string()
            Result.failure(Exception(formatApiError(code, rawErrorBody, "Failed to create application")))
        }
    } catch (e: Exception) {
        // This also catches JSON parse errors, so a malformed body is reported as a network error.
        Result.failure(Exception("Network error: ${e.message}"))
    }
}
