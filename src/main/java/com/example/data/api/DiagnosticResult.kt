/*
 * Holds one connectivity check's DNS and HTTPS outcomes with optional error details and a raw log.
 * The timestamp defaults to construction time.
 */
package com.example.data.api

data class DiagnosticResult(
    val hostname: String = "api.backend.example",
    val dnsSuccess: Boolean,
    val resolvedIp: String?,
    val dnsError: String?,
    val httpsSuccess: Boolean,
    val httpStatus: Int?,
    val httpsError: String?,
    val exceptionType: String?,
    val timestamp: Long = System.currentTimeMillis(),
    val rawLog: String
)
