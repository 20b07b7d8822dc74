/*
 * Fetches an application's users from the backend and fills each user's empty app and license
 * fields from app and license lists. The caller's cached lists are used when given, and otherwise
 * are fetched through the repository. A single load call resolves an app id, requests users
 * (retrying once on HTTP 500), and rejects error-only JSON bodies. It then parses the user list
 * and merges each user with its matching app and license. Every outcome, including thrown
 * exceptions, is returned as a Result, and HTTP 401 also clears the stored session.
 */
package com.example.data.repository

import com.example.data.model.AppItem
import com.example.data.model.LicenseItem
import com.example.data.model.UserItem
import org.json.JSONObject

/**
 * Loads the users of an application and fills in missing app and license
 * details from the cached (or freshly fetched) apps and licenses.
 */
internal class UsersLoader(
    private val cachedApps: List<AppItem>?,
    private val repository: AuthRepository,
    private val applicationId: String?,
    private val cachedLicenses: List<LicenseItem>? = null
) {
    suspend fun load(): Result<List<UserItem>> {
        return try {
            // Cached apps count only when non-empty; otherwise they are fetched, and a failed
            // fetch gives an empty list rather than an error.
            val apps = cachedApps?.takeIf { it.isNotEmpty() } ?: repository.getApps().getOrNull() ?: emptyList()
            // A blank id such as "  " is treated as absent, so the first app's id, then ownerId,
            // then appKey is used.
            val cleanAppId = applicationId?.trim()?.takeIf { it.isNotBlank() } ?: apps.firstOrNull()?.id ?: apps.firstOrNull()?.ownerId ?: apps.firstOrNull()?.appKey
            
            var response = repository.apiService.getUsers(cleanAppId, cleanAppId)
            // Graceful fallback for HTTP 500
            if (!response.isSuccessful && response.code() == 500 && cleanAppId != null) {
                // The retry drops the id entirely; if it also fails, the original 500 response
                // falls through to the error branch below.
                val fallbackResp = repository.apiService.getUsers(null, null)
                if (fallbackResp.isSuccessful) {
                    response = fallbackResp
                }
            } else if (!response.isSuccessful && response.code() == 500 && cleanAppId == null && apps.isNotEmpty()) {
                val firstAppId = apps.first().id ?: apps.first().ownerId ?: apps.first().appKey
                val fallbackResp = repository.apiService.getUsers(firstAppId, firstAppId)
                if (fallbackResp.isSuccessful) {
                    response = fallbackResp
                }
            }
            
            if (response.isSuccessful) {
                val responseBody = response.body()
                // A missing body becomes "[]", which yields an empty user list.
                val jsonString = responseBody?.string() ?: "[]"
                
                if (jsonString.trim().startsWith("{")) {
                    val jsonObj = JSONObject(jsonString)
                    // A successful response whose JSON object holds only "error", without "users"
                    // or "data", is still reported as a failure, formatted as if status 200.
                    if (jsonObj.has("error") && !jsonObj.has("users") && !jsonObj.has("data")) {
                        val errMsg = jsonObj.getString("error")
                        return Result.failure(Exception(repository.formatApiError(200, jsonString, errMsg)))
                    }
                }
                
                // 1. Parse raw users
                val rawUsers = repository.parseUserList(jsonString)
                
                // 2. Index apps by id, load licenses from cache if provided, otherwise fetch
                val appsMap = apps.associateBy { it.id ?: "" }
                
                // Unlike the apps list, an empty cached license list is kept as is and nothing is
                // fetched.
                val licenses = cachedLicenses ?: repository.getLicenses().getOrNull() ?: emptyList()
                
                // 3. Map and merge
                val mergedUsers = rawUsers.map { rawUser ->
                    val subAppId = rawUser.applicationId
                    // Users without an application id get no matched app, so their name falls back
                    // to the first app's name below.
                    val matchedApp = if (subAppId != null) appsMap[subAppId] else null
                    
                    val resolvedAppName = rawUser.applicationName ?: matchedApp?.name ?: apps.firstOrNull()?.name
                    val resolvedVersion = rawUser.appVersion ?: matchedApp?.version ?: "1.0"
                    
                    // Find matched license
                    val matchedLicense = licenses.firstOrNull { l ->
                        (rawUser.licenseKey != null && l.displayKey == rawUser.licenseKey) ||
                        (!rawUser.username.isNullOrBlank() && l.redeemedUser.equals(rawUser.username, ignoreCase = true)) ||
                        (!rawUser.id.isNullOrBlank() && l.userId == rawUser.id)
                    }
                    
                    // Values already on the user always win; the first license in list order
                    // matching by key, username (case-insensitive) or user id only fills nulls.
                    val finalLicenseKey = rawUser.licenseKey ?: matchedLicense?.displayKey
                    val finalLicenseType = rawUser.licenseType ?: matchedLicense?.type
                    val finalLicenseStatus = rawUser.licenseStatus ?: matchedLicense?.status
                    val finalLicenseDuration = rawUser.licenseDuration ?: matchedLicense?.duration
                    val finalDaysRemaining = rawUser.daysRemaining ?: matchedLicense?.daysRemaining
                    val finalStartDate = rawUser.startDate ?: matchedLicense?.startDate
                    val finalExpiresAt = rawUser.expiresAt ?: matchedLicense?.expiresAt
                    // A null or blank hwid, for example "", gives "Unbound" when the backend sent
                    // no status.
                    val finalHwidStatus = rawUser.hwidStatus ?: if (rawUser.hwid.isNullOrBlank()) "Unbound" else "Bound"
                    val finalPlan = rawUser.plan ?: matchedLicense?.plan ?: "default"
                    
                    rawUser.copy(
                        applicationName = resolvedAppName,
                        appVersion = resolvedVersion,
                        plan = finalPlan,
                        hwidStatus = finalHwidStatus,
                        licenseKey = finalLicenseKey,
                        licenseType = finalLicenseType,
                        licenseStatus = finalLicenseStatus,
                        licenseDuration = finalLicenseDuration,
                        daysRemaining = finalDaysRemaining,
                        startDate = finalStartDate,
                        expiresAt = finalExpiresAt
                    )
                }
                
                Result.success(mergedUsers)
            } else {
                // The error body is read once here so it can be passed to formatApiError for codes
                // other than 401 and 403.
                val errBody = response.errorBody()?.string()
                
                if (response.code() == 401) {
                    // The session is cleared before the unauthorized failure is returned.
                    repository.sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                } else if (response.code() == 403) {
                    Result.failure(PremiumRequiredException())
                } else {
                    Result.failure(Exception(repository.formatApiError(response.code(), errBody, "Failed to load users from backend")))
                }
            }
        } catch (e: Exception) {
            // Network, JSON parsing and other exceptions all end up here; only the message
            // survives in the new exception, not the original type.
            Result.failure(Exception("Connection error loading users: ${e.message}"))
        }
    }
}
