/*
 * Holds the fields of a license-creation reply, all nullable and defaulting to null when absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateLicenseResponse(
    val success: Boolean? = null,
    val license: LicenseItem? = null,
    val key: String? = null,
    val licenseKey: String? = null,
    val message: String? = null,
    val error: String? = null
)
