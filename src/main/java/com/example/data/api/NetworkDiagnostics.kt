/*
 * Checks whether one fixed host is reachable in two stages, a DNS lookup and then an HTTPS GET,
 * and returns both outcomes as a DiagnosticResult. The single suspend function switches to the IO
 * dispatcher because both InetAddress.getByName and OkHttp's execute block the calling thread.
 * Each stage keeps its outcome in local variables and appends readable lines to one shared
 * StringBuilder, which becomes rawLog, while mirroring them to Logcat. The HTTPS stage runs even
 * after a DNS failure, so both error fields can be set at once.
 */
package com.example.data.api

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network diagnostic component.
 * Tests DNS resolution, HTTPS connection reachability, and HTTP status code for the target host.
 */
object NetworkDiagnostics {
    private const val TAG = "ACME_DIAGNOSTICS"
    /**
     * The DNS stage resolves TARGET_HOST and the HTTPS stage requests TARGET_URL, so changing only
     * one makes the two stages probe different servers.
     */
    const val TARGET_HOST = "auth.sample-host.example"
    const val TARGET_URL = "https://auth.sample-host.example/"

    /**
     * Runs a complete network diagnostic test.
     * 1. Performs DNS resolution.
     * 2. Performs an HTTPS GET on the target URL; any status from 200 to 499 counts as reachable.
     * 3. Compiles and logs descriptive error types (e.g. ConnectException, SSLHandshakeException, SocketTimeoutException).
     */
    suspend fun runDiagnostics(client: OkHttpClient? = null): DiagnosticResult = withContext(Dispatchers.IO) {
        // Both stages append here in order, and the text is read once at the end into rawLog, so
        // anything appended after that would not appear in the result.
        val logBuilder = StringBuilder()
        logBuilder.appendLine("=== ACME AUTH NETWORK DIAGNOSTIC ===")
        logBuilder.appendLine("Target Host: $TARGET_HOST")
        logBuilder.appendLine("Target URL: $TARGET_URL")
        Log.d(TAG, "Starting network diagnostics for $TARGET_HOST")

        // 1. DNS Resolution Test
        var dnsSuccess = false
        // Stays null unless the lookup succeeds, so a null here pairs with dnsSuccess false.
        var resolvedIp: String? = null
        var dnsError: String? = null

        try {
            Log.d(TAG, "Testing DNS lookup: InetAddress.getByName(\"$TARGET_HOST\")")
            // getByName yields a single address, so a host with several addresses reports only one
            // of them in resolvedIp.
            val address = InetAddress.getByName(TARGET_HOST)
            resolvedIp = address.hostAddress
            dnsSuccess = true
            logBuilder.appendLine("DNS Resolution: SUCCESS")
            logBuilder.appendLine("Resolved IP: $resolvedIp")
            Log.i(TAG, "DNS Resolution SUCCESS: $TARGET_HOST -> $resolvedIp")
        } catch (e: UnknownHostException) {
            // UnknownHostException is caught before the generic clause so the message names that
            // type explicitly. Any other exception uses its runtime class name, in the same "Name:
            // message" form.
            dnsError = "UnknownHostException: ${e.message}"
            logBuilder.appendLine("DNS Resolution: FAILED")
            logBuilder.appendLine("DNS Error: $dnsError")
            Log.e(TAG, "DNS Resolution FAILED: $dnsError")
        } catch (e: Exception) {
            dnsError = "${e.javaClass.simpleName}: ${e.message}"
            logBuilder.appendLine("DNS Resolution: FAILED")
            logBuilder.appendLine("DNS Error: $dnsError")
            Log.e(TAG, "DNS Resolution FAILED: $dnsError")
        }

        // 2. HTTPS Connection Test
        var httpsSuccess = false
        // Null means no response arrived; it is set only inside the use block.
        var httpStatus: Int? = null
        var httpsError: String? = null
        var exceptionType: String? = null

        // Use passed client or build a temporary one with 15 second timeouts if none is passed
        val testClient = client ?: OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        try {
            Log.d(TAG, "Testing HTTPS connection to $TARGET_URL")
            // Simple GET on the root host.
            val request = Request.Builder()
                .url(TARGET_URL)
                .header("Accept", "text/html,application/json,*/*")
                .header("User-Agent", "ACME-AUTH-Client/1.0")
                .build()

            // use closes the response, releasing its connection even when the body is never read.
            testClient.newCall(request).execute().use { response ->
                httpStatus = response.code
                // isSuccessful covers only 200 to 299, so the range alone decides: 404 gives true
                // and 503 gives false.
                httpsSuccess = response.isSuccessful || response.code in 200..499
                logBuilder.appendLine("HTTPS Connection: SUCCESS")
                logBuilder.appendLine("HTTP Status: $httpStatus ${response.message}")
                Log.i(TAG, "HTTPS Connection SUCCESS: HTTP $httpStatus ${response.message}")
            }
        } catch (e: UnknownHostException) {
            // Every class caught from here to SocketTimeoutException is a subclass of IOException,
            // so these clauses must stay ahead of the IOException clause, or that broader clause
            // would catch them first.
            exceptionType = "UnknownHostException"
            httpsError = "UnknownHostException: ${e.message}"
            logBuilder.appendLine("HTTPS Connection: FAILED (DNS unresolved)")
            logBuilder.appendLine("Error: $httpsError")
            Log.e(TAG, "HTTPS Connection FAILED: $httpsError")
        } catch (e: SSLHandshakeException) {
            exceptionType = "SSLHandshakeException"
            httpsError = "SSLHandshakeException: ${e.message}"
            logBuilder.appendLine("HTTPS Connection: FAILED (TLS Handshake)")
            logBuilder.appendLine("Error: $httpsError")
            Log.e(TAG, "HTTPS Connection FAILED: $httpsError")
        } catch (e: ConnectException) {
            exceptionType = "ConnectException"
            httpsError = "ConnectException: ${e.message}"
            logBuilder.appendLine("HTTPS Connection: FAILED (Connection refused/unreachable)")
            logBuilder.appendLine("Error: $httpsError")
            Log.e(TAG, "HTTPS Connection FAILED: $httpsError")
        } catch (e: SocketTimeoutException) {
            exceptionType = "SocketTimeoutException"
            httpsError = "SocketTimeoutException: ${e.message}"
            logBuilder.appendLine("HTTPS Connection: FAILED (Timeout)")
            logBuilder.appendLine("Error: $httpsError")
            Log.e(TAG, "HTTPS Connection FAILED: $httpsError")
        } catch (e: IOException) {
            // Catches the remaining transport failures that none of the more specific clauses
            // above matched.
            exceptionType = "IOException"
            httpsError = "IOException: ${e.message}"
            logBuilder.appendLine("HTTPS Connection: FAILED (IO)")
            logBuilder.appendLine("Error: $httpsError")
            Log.e(TAG, "HTTPS Connection FAILED: $httpsError")
        } catch (e: Exception) {
            // Unlike the clauses above, exceptionType holds the runtime class name here, so it can
            // be any name, not only the five fixed strings.
            exceptionType = e.javaClass.simpleName
            httpsError = "${e.javaClass.simpleName}: ${e.message}"
            logBuilder.appendLine("HTTPS Connection: FAILED (General Exception)")
            logBuilder.appendLine("Error: $httpsError")
            Log.e(TAG, "HTTPS Connection FAILED: $httpsError")
        }

        val rawLog = logBuilder.toString()

        // After an HTTPS failure, httpStatus stays null and httpsSuccess false. After a DNS
        // failure, resolvedIp stays null. withContext returns this object as the function's
        // result.
        DiagnosticResult(
            hostname = TARGET_HOST,
            dnsSuccess = dnsSuccess,
            resolvedIp = resolvedIp,
            dnsError = dnsError,
            httpsSuccess = httpsSuccess,
            httpStatus = httpStatus,
            httpsError = httpsError,
            exceptionType = exceptionType,
            rawLog = rawLog
        )
    }
}
