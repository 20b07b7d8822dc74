/*
 * Holds one user record that Moshi turns to and from JSON through a generated adapter. When a key
 * is missing from the JSON, its Kotlin default applies, so plan, hwidProtection and status start
 * non-null, but an explicit JSON null still sets them to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Every field is nullable.
 */
@JsonClass(generateAdapter = true)
data class UserItem(
    val id: String? = null,
    val username: String? = null,
    val email: String? = null,
    val applicationId: String? = null,
    val applicationName: String? = null,
    val appVersion: String? = null,
    val plan: String? = "default",
    // HWID / protection
    val hwid: String? = null,
    val hwidStatus: String? = null,
    val hwidProtection: Boolean? = true,
    // Status / licence
    val status: String? = "Active",
    val licenseKey: String? = null,
    val licenseType: String? = null,
    val licenseStatus: String? = null,
    val licenseDuration: String? = null,
    val daysRemaining: Int? = null,
    val startDate: String? = null,
    val expiresAt: String? = null,
    val expiry: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val lastActivity: String? = null,
    val lastLogin: String? = null,
    val discordId: String? = null,
    val notes: String? = null,
    val ip: String? = null
) {
    /**
     * Uses expiresAt when it is set and falls back to expiry otherwise. It is null only when both
     * are null; for example, expiresAt null and expiry "X" gives "X".
     */
    val displayExpiry: String? get() = expiresAt ?: expiry
}
