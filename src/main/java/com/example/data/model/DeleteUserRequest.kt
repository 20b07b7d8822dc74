/*
 * Holds two optional identifiers, each defaulting to null when absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeleteUserRequest(
    val id: String? = null,
    val userId: String? = null
)
