/*
 * Holds one license record bound to JSON through Moshi: every property is nullable and defaults to
 * null, except status, which defaults to "Active" when the field is absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LicenseItem(
    val id: String? = null,
    val key: String? = null,
    val licenseKey: String? = null,
    val applicationId: String? = null,
    val applicationName: String? = null,
    val appVersion: String? = null,
    val status: String? = "Active",
    val type: String? = null,
    val plan: String? = null,
    val duration: String? = null,
    val daysRemaining: Int? = null,
    val boundHwid: String? = null,
    val hwidStatus: String? = null,
    val redeemedUser: String? = null,
    val userId: String? = null,
    val createdAt: String? = null,
    val startDate: String? = null,
    val expiresAt: String? = null,
    val lastUsed: String? = null
) {
    /**
     * Prefers licenseKey, then key, and falls back to the literal "N/A" only when both are null.
     */
    val displayKey: String
        get() = licenseKey ?: key ?: "N/A"
}
