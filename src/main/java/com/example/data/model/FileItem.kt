/*
 * Nullable metadata for one file; every field defaults to null when absent from JSON.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FileItem(
    val id: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val hash: String? = null,
    val createdAt: String? = null
)
