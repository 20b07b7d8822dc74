package com.example.data.model

/**
 * Request body for creating licenses. It has no generated adapter; ApiClient's
 * KotlinJsonAdapterFactory writes it. count is how many keys to create.
 */
data class CreateLicenseRequest(
    val applicationId: String,
    val durationDays: Int,
    val expiryDays: Int,
    val type: String,
    val count: Int
)
