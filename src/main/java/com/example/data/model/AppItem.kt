package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Moshi uses the paired AppItemJsonAdapter; a JSON field that is absent takes the default below,
 * but an explicit null stays null.
 */
@JsonClass(generateAdapter = true)
data class AppItem(
    val id: String? = null,
    val internalApplicationId: String? = null,
    val name: String? = null,
    val version: String? = "1.0",
    val platform: String? = null,
    val ownerId: String? = null,
    val appKey: String? = null,
    val applicationKey: String? = null,
    val secret: String? = null,
    val appSecret: String? = null,
    val apiUrl: String? = "https://auth.licensing.example/api/1.2/",
    val status: String? = "Active",
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val totalLicenses: Int? = null,
    val totalUsers: Int? = null
) {
    // Helper property to get the proper display name or default "Application"
    val displayName: String
        get() = name?.takeIf { it.isNotBlank() } ?: "Application"

    // First valid key among ownerId, appKey and applicationKey, or "" if none is valid
    val displayOwnerKey: String
        get() {
            val ownerIdValid = ownerId?.takeIf { isValidKey(it) }
            if (ownerIdValid != null) return ownerIdValid
            
            val appKeyValid = appKey?.takeIf { isValidKey(it) }
            if (appKeyValid != null) return appKeyValid
            
            // Checked last, so applicationKey is used only when neither ownerId nor appKey passes
            // isValidKey.
            val appKeyLegacyValid = applicationKey?.takeIf { isValidKey(it) }
            return appKeyLegacyValid ?: ""
        }

    // A key is valid when it has no '-' and is shorter than 32 characters
    private fun isValidKey(key: String): Boolean {
        // Example: a 36-character key with dashes fails both tests, while "abc123" (6 characters,
        // no dash) passes.
        return !key.contains("-") && key.length < 32
    }

    /**
     * Falls back to "1.0" when the version is null or blank, not only when it is missing.
     */
    val displayVersion: String
        get() = version?.takeIf { it.isNotBlank() } ?: "1.0"

    /**
     * An empty or blank secret does not hide a usable appSecret.
     */
    val displaySecret: String?
        get() = secret?.takeIf { it.isNotBlank() } ?: appSecret?.takeIf { it.isNotBlank() }

    /**
     * Prefers internalApplicationId even when it is blank; only null falls through to id.
     */
    val internalId: String?
        get() = internalApplicationId ?: id
}
