package com.example.data.repository

import com.example.data.model.CreateLicenseRequest
import com.example.data.model.LicenseItem
import org.json.JSONObject

internal suspend fun AuthRepository.createLicenseResult(applicationId: String, durationDays: Int, type: String): Result<LicenseItem> {
    return try {
        // The same day count is sent as both duration and expiry.
        val request = CreateLicenseRequest(applicationId = applicationId, durationDays = durationDays, expiryDays = durationDays, type = type, 1)
        val response = apiService.createLicense(request)
        if (response.isSuccessful) {
            val bodyString = response.body()?.string() ?: "{}"
            val json = JSONObject(bodyString)
            val licenseObj = json.optJSONObject("license") ?: json.optJSONObject("data")
            // Key lookup falls back from "key" to "licenseKey" to a string "license", ending at an
            // empty string when none is a string.
            val responseKey = json.optString("key", json.optString("licenseKey", json.opt("license") as? String ?: ""))
            val license = if (licenseObj != null) {
                val parsed = moshi.adapter(LicenseItem::class.java).fromJson(licenseObj.toString())
                // A parsed license gets the top-level key, or keeps its own if that key was empty,
                // and a duration label such as "30 Days".
                parsed?.copy(key = responseKey.ifEmpty { parsed.key }, duration = "$durationDays Days") ?: LicenseItem(key = responseKey, licenseKey = responseKey, applicationId = applicationId, status = "Active", duration = "$durationDays Days")
            } else {
                // Without a nested license object, a minimal license is built from the request and
                // marked Active.
                LicenseItem(key = responseKey, licenseKey = responseKey, applicationId = applicationId, status = "Active", duration = "$durationDays Days")
            }
            Result.success(license)
        } else {
            val code = response.code()
            val rawErrorBody = response.errorBody()?.string()
            Result.failure(Exception(formatApiError(code, rawErrorBody, "Failed to create license")))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Network error creating license: ${e.message}"))
    }
}
