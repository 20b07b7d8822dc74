/*
 * Holds one session record; all seven string fields are nullable and default to null when absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionItem(
    val id: String? = null,
    val sessionid: String? = null,
    val ip: String? = null,
    val location: String? = null,
    val device: String? = null,
    val lastActive: String? = null,
    val createdAt: String? = null
)
