package com.example.data.repository

/**
 * Outcome of one request to the backend, by how far it got.
 */
sealed class BackendConnectivity {
    /**
     * Connected and ServerError both got an answer with a code; the other three failed before any
     * answer.
     */
    data class Connected(val code: Int, val message: String) : BackendConnectivity()
    data class ServerError(val code: Int, val message: String) : BackendConnectivity()
    data class DnsFailure(val host: String, val message: String) : BackendConnectivity()
    data class TlsFailure(val host: String, val message: String) : BackendConnectivity()
    data class NetworkError(val message: String) : BackendConnectivity()
}
