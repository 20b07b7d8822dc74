/*
 * Creates a user from a CreateUserRequest and returns the parsed UserItem as a Result. The request
 * is flattened into a map that repeats several values under alternate key names. Optional text
 * fields are added only when non-blank. The reply is read from "user" or "data", or from the root.
 * A 401 or 403 response maps to its own exception type.
 */
package com.example.data.repository

import com.example.data.model.CreateUserRequest
import com.example.data.model.UserItem
import org.json.JSONObject

internal suspend fun AuthRepository.createUserResult(request: CreateUserRequest): Result<UserItem> {
    return try {
        // A blank plan is sent as "default". The application id and HWID protection each go under
        // two key spellings.
        val requestMap = mutableMapOf<String, Any>(
            "applicationId" to request.applicationId,
            "appId" to request.applicationId,
            "username" to request.username,
            "password" to request.password,
            "plan" to request.plan.ifBlank { "default" },
            "hwidProtection" to request.hwidProtection,
            "hwid_protection" to request.hwidProtection,
            "status" to request.status
        )
        request.email?.takeIf { value -> value.isNotBlank() }?.let { requestMap["email"] = it }
        request.discordId?.takeIf { value -> value.isNotBlank() }?.let {
            requestMap["discordId"] = it
            requestMap["discord"] = it
        }
        request.notes?.takeIf { value -> value.isNotBlank() }?.let { requestMap["notes"] = it }
        // The expiry day count is always sent under four keys, even when expiresAt or
        // expiryTimestamp is also present.
        requestMap["expiry"] = request.expiryDays
        requestMap["expiryDays"] = request.expiryDays
        requestMap["duration"] = request.expiryDays
        requestMap["subscriptionDays"] = request.expiryDays
        request.expiresAt?.takeIf { value -> value.isNotBlank() }?.let {
            requestMap["expiresAt"] = it
            requestMap["expiryDate"] = it
        }
        // Unlike the string fields, the timestamp has no blank check, so any non-null value is
        // sent.
        request.expiryTimestamp?.let {
            requestMap["expiryTimestamp"] = it
            requestMap["expires"] = it
        }
        request.licenseKey?.takeIf { value -> value.isNotBlank() }?.let { requestMap["licenseKey"] = it }
        request.hwid?.takeIf { value -> value.isNotBlank() }?.let { requestMap["hwid"] = it }
        val response = apiService.createUser(requestMap)
        if (response.isSuccessful) {
            val bodyString = response.body()?.string() ?: "{}"
            val json = JSONObject(bodyString)
            val userObj = json.optJSONObject("user") ?: json.optJSONObject("data") ?: json
            Result.success(parseSingleUser(userObj))
        } else {
            val code = response.code()
            val rawErrorBody = response.errorBody()?.string()
            val errorMsg = formatApiError(code, rawErrorBody, "Failed to create user")
            // A 401 clears the stored session before failing with UnauthorizedException. The
            // formatted message is used only for codes other than 401 and 403.
            if (response.code() == 401) {
                sessionManager.clearSession()
                Result.failure(UnauthorizedException())
            } else if (response.code() == 403) {
                Result.failure(PremiumRequiredException())
            } else {
                Result.failure(Exception(errorMsg))
            }
        }
    } catch (e: Exception) {
        Result.failure(Exception("Network error creating user: ${e.message}"))
    }
}
