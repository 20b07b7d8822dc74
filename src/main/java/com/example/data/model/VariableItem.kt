/*
 * Holds one key-value variable for Moshi JSON; encrypted defaults to false, every other field to
 * null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VariableItem(
    val id: String? = null,
    val key: String? = null,
    val value: String? = null,
    val encrypted: Boolean? = false,
    val createdAt: String? = null
)
