package com.example

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Runs stubs/backend.py on a free port for one test, points the app at it through api.base.url,
 * and sets up accounts and data on it the way a test needs.
 */
class StandIn : ExternalResource() {
    private val adminToken = UUID.randomUUID().toString()
    private val http = OkHttpClient()
    private lateinit var process: Process
    lateinit var baseUrl: String

    override fun before() {
        // Port 0 lets the stub pick a free port, and it prints its URL as the first line of
        // stdout.
        process = ProcessBuilder("python3", "stubs/backend.py", "--port", "0", "--admin-token", adminToken)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Reading that line blocks until the stub is up. The URL ends in "/" so paths can be
        // appended directly.
        baseUrl = Regex("http://\\S+/").find(process.inputStream.bufferedReader().readLine())!!.value
        System.setProperty("api.base.url", baseUrl)
    }

    override fun after() {
        // The test may already have called stop(); destroying an exited process has no effect.
        stop()
        System.clearProperty("api.base.url")
    }

    fun stop() {
        process.destroy()
        // Waits for the process to exit so the next test starts a fresh stub.
        process.waitFor()
    }

    /** Registers an account and signs it in; returns its ax9_session token. */
    fun signUp(username: String, password: String = PASSWORD): String {
        call("POST", "api/auth/register", JSONObject(mapOf("username" to username, "email" to "$username@example.com", "password" to password)))
        val login = request("POST", "api/auth/login", JSONObject(mapOf("email" to username, "password" to password)), null)
        // For example, "ax9_session=abc; Path=/" gives "abc".
        return login.header("Set-Cookie")!!.substringAfter("ax9_session=").substringBefore(";")
    }

    fun setPlan(username: String, plan: String) {
        http.newCall(
            Request.Builder().url(baseUrl + "test/plan").header("X-Admin-Token", adminToken)
                .post(JSONObject(mapOf("username" to username, "plan" to plan)).toString().toRequestBody(JSON)).build()
        ).execute().close()
    }

    /** One call as the holder of token; returns the status and the JSON body. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> =
        request(method, path, body, token).use { it.code to JSONObject(it.body!!.string()) }

    private fun request(method: String, path: String, body: JSONObject?, token: String?) = http.newCall(
        Request.Builder().url(baseUrl + path)
            .method(method, (body ?: JSONObject().takeIf { method == "POST" })?.toString()?.toRequestBody(JSON))
            .apply { if (token != null) header("Cookie", "ax9_session=$token") }
            .build()
    ).execute()

    companion object {
        const val PASSWORD = "secret1"
        private val JSON = "application/json".toMediaType()
    }
}
