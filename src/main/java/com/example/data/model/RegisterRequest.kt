package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Moshi writes it with the paired RegisterRequestJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String
)
