package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Moshi writes it with the paired LoginRequestJsonAdapter; email may hold a username too.
 */
@JsonClass(generateAdapter = true)
data class LoginRequest(
    val email: String,
    val password: String
)
