package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Request body for updating a user. Every field is optional; unset fields are sent as null.
 */
@JsonClass(generateAdapter = true)
data class UpdateUserRequest(
    val id: String? = null,
    val userId: String? = null,
    val action: String? = null,
    val status: String? = null,
    val hwid: String? = null,
    val email: String? = null,
    val password: String? = null,
    val applicationId: String? = null
)
