/*
 * Holds the data for creating a user, serialized with Moshi.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Absent optional values take the defaults below, such as hwidProtection true, plan "default" and
 * expiryDays 30.
 */
@JsonClass(generateAdapter = true)
data class CreateUserRequest(
    val applicationId: String,
    val username: String,
    val password: String,
    val email: String? = null,
    val discordId: String? = null,
    val notes: String? = null,
    val hwidProtection: Boolean = true,
    val plan: String = "default",
    val expiryDays: Int = 30,
    val licenseKey: String? = null,
    val hwid: String? = null,
    val status: String = "active",
    val expiresAt: String? = null,
    val expiryTimestamp: Long? = null
)
