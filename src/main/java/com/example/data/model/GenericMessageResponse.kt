/*
 * Holds an optional success flag, message and error, each defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenericMessageResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val error: String? = null
)
