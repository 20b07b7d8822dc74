/*
 * Wraps the backend calls for sign-in, apps, licenses, users, sessions, files and variables, and
 * turns each HTTP outcome into a Result or a BackendConnectivity value. Each suspend call runs on
 * Dispatchers.IO, reads the raw body from apiService and passes it to a private parser. The
 * parsers accept a bare JSON array or an object wrapping one, and give empty lists or placeholder
 * objects when parsing fails. On most calls a 401 clears the stored session and yields
 * UnauthorizedException, and a 403 often yields PremiumRequiredException. Methods chain: login
 * calls checkAuth, register calls login, createLicense and getUsers call getLicenses, and
 * getLicenses may call getApps.
 */
package com.example.data.repository

import com.example.data.api.ApiClient
import com.example.data.api.DiagnosticResult
import com.example.data.api.NetworkDiagnostics
import com.example.data.model.AppItem
import com.example.data.model.CreateLicenseRequest
import com.example.data.model.CreateUserRequest
import com.example.data.model.DeleteUserRequest
import com.example.data.model.FileItem
import com.example.data.model.LicenseItem
import com.example.data.model.LoginRequest
import com.example.data.model.RegisterRequest
import com.example.data.model.SessionItem
import com.example.data.model.UpdateUserRequest
import com.example.data.model.User
import com.example.data.model.UserItem
import com.example.data.model.VariableItem
import com.example.data.session.SessionManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state of its own. The only state that lasts across calls lives in
 * sessionManager: checkAuth and login write the user there, and logout and many failure branches
 * clear it.
 */
class AuthRepository(
    val apiClient: ApiClient,
    val sessionManager: SessionManager
) {
    /**
     * References taken once from apiClient at construction; moshi is the instance every list
     * parser below builds its adapters from.
     */
    internal val apiService = apiClient.apiService
    internal val moshi = apiClient.moshi

    /**
     * Delegates to NetworkDiagnostics with the same OkHttpClient that serves the real calls, so
     * the check runs under that client's configuration.
     */
    suspend fun runNetworkDiagnostics(): DiagnosticResult {
        return NetworkDiagnostics.runDiagnostics(apiClient.okHttpClient)
    }

    /**
     * Builds a three-line text of status, message and reason. The message is the server's own text
     * from parseErrorMessage unless that text is blank or exactly "Request failed", in which case
     * defaultMessage is used. The reason comes from a fixed table keyed by status. Example: code
     * 422 with body {"error":"name required"} gives Status: 422, Message: name required, and the
     * validation-error reason.
     */
    fun formatApiError(statusCode: Int, errorBody: String?, defaultMessage: String): String {
        val serverMsg = parseErrorMessage(errorBody)
        val reason = when (statusCode) {
            401 -> "Session unauthorized or expired. Please sign in again."
            403 -> "Free plan limit reached or feature requires an upgrade. Please upgrade your plan on the official website."
            404 -> "Endpoint or resource not found on backend (HTTP 404)."
            // Only 500, 502 and 503 get this text; other server codes such as 504 fall to the
            // generic else branch.
            500, 502, 503 -> "Internal server error on panel.keygate.example."
            422 -> "Validation error in request payload."
            400 -> "Invalid request parameters sent to backend."
            else -> "Backend returned HTTP $statusCode."
        }
        val cleanMsg = if (serverMsg.isNotBlank() && serverMsg != "Request failed") serverMsg else defaultMessage
        return "Status: $statusCode\nMessage: $cleanMsg\nReason: $reason"
    }

    /**
     * Loads the current user from the profile endpoint. On success the parsed user is cached in
     * sessionManager, where getApps later reads ownerId and accountId. A missing body is read as
     * "{}", which parseUser turns into a user carrying default values. Any exception, from the
     * call or from saving, becomes a "Connection error" failure.
     */
    suspend fun checkAuth(): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getMe()
            if (response.isSuccessful) {
                val jsonString = response.body()?.string() ?: "{}"
                val user = parseUser(jsonString)
                sessionManager.saveUser(user)
                Result.success(user)
            } else {
                val code = response.code()
                // Only 401 clears the stored session. Other failure codes leave the session intact
                // and report a formatted message.
                if (code == 401) {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                } else {
                    val body = response.errorBody()?.string()
                    val formatted = formatApiError(code, body, "Authentication verification failed")
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Connection error: ${e.message}"))
        }
    }

    /**
     * Sends a raw OkHttp GET instead of going through apiService, so each outcome can be sorted by
     * the kind of transport failure. Any status from 200 to 499 counts as reachable, because even
     * a 401 for a request without a session shows that the host answered. Example: a 401 gives
     * Connected(401, ...), and a 502 gives ServerError. The catch clauses run most specific first:
     * DNS, then TLS, then anything else.
     */
    suspend fun testBackendConnectivity(): BackendConnectivity = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://panel.keygate.example/api/auth/me")
                .header("Accept", "application/json")
                .header("User-Agent", "KEYGATE-PANEL-Client/1.0")
                .build()
            // use closes the response once the status has been read; the body is never consumed.
            apiClient.okHttpClient.newCall(request).execute().use { response ->
                val code = response.code
                if (code in 200..499) {
                    BackendConnectivity.Connected(code, "Connected to https://panel.keygate.example (HTTP $code)")
                } else {
                    BackendConnectivity.ServerError(code, "Production server returned HTTP $code")
                }
            }
        } catch (e: UnknownHostException) {
            // DNS failures report a fixed text instead of e.message, so the message is the same
            // whatever the resolver reports.
            BackendConnectivity.DnsFailure("panel.keygate.example", "Unable to resolve host \"panel.keygate.example\": No address associated with hostname")
        } catch (e: SSLException) {
            BackendConnectivity.TlsFailure("panel.keygate.example", e.message ?: "TLS Handshake failed")
        } catch (e: Exception) {
            BackendConnectivity.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Posts the credentials, then on success calls checkAuth to load the full profile. If that
     * follow-up fails, the login response body is parsed as the user; when that body is blank, a
     * bare User is built with the entered identifier as its username. Either way the user is saved
     * to sessionManager. Here a 401 means bad credentials and, unlike most calls, does not clear
     * the session.
     */
    suspend fun login(emailOrUsername: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.login(LoginRequest(emailOrUsername, password))
            if (response.isSuccessful) {
                // checkAuth catches everything inside its own withContext, so a failure there
                // never throws here; it only decides which source of user data wins.
                val checkAuth = checkAuth()
                if (checkAuth.isSuccess) {
                    checkAuth
                } else {
                    // The login body is read only on this path, after checkAuth has failed;
                    // nothing earlier consumed it.
                    val body = response.body()?.string()
                    val user = if (body.isNullOrBlank()) {
                        User(username = emailOrUsername)
                    } else {
                        parseUser(body)
                    }
                    sessionManager.saveUser(user)
                    Result.success(user)
                }
            } else {
                val code = response.code()
                // Example: 401 gives the credentials message, 503 gives the generic server
                // message, and 429 goes through formatApiError with the credentials text as its
                // default.
                val errorMsg = when {
                    code == 401 -> "Invalid email/username or password."
                    code >= 500 -> "Server error. Please try again later."
                    else -> formatApiError(code, response.errorBody()?.string(), "Invalid email/username or password.")
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Exceptions are matched most specific first. A SocketTimeoutException gets its own
            // text; anything else, including errors from saving the session, shows the generic
            // connection message.
            val msg = when (e) {
                is UnknownHostException -> "Unable to connect to KEYGATE PANEL.\nThe device cannot resolve the production server.\nPlease check the device internet/DNS connection and try again."
                is SSLException -> "Unable to establish secure HTTPS connection to panel.keygate.example.\nPlease verify device system time and TLS certificate settings."
                is SocketTimeoutException -> "Connection to KEYGATE PANEL timed out.\nPlease check your internet connection and try again."
                else -> "Unable to connect to KEYGATE PANEL.\nPlease check your internet connection and try again."
            }
            Result.failure(Exception(msg))
        }
    }

    /**
     * Creates the account, then signs in with the email and password just used. A successful
     * registration therefore returns whatever login returns, login's own failures included. Unlike
     * login, this method has no separate message for timeouts.
     */
    suspend fun register(username: String, email: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.register(RegisterRequest(username, email, password))
            if (response.isSuccessful) {
                // login opens its own withContext on the same IO dispatcher, so the sign-in runs
                // inside this call's try block and its failures come back as a Result, not an
                // exception.
                login(email, password)
            } else {
                val code = response.code()
                val errorMsg = when {
                    code >= 500 -> "Server error. Please try again later."
                    else -> formatApiError(code, response.errorBody()?.string(), "Registration failed")
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            val msg = when (e) {
                is UnknownHostException -> "Unable to connect to KEYGATE PANEL.\nThe device cannot resolve the production server.\nPlease check the device internet/DNS connection and try again."
                is SSLException -> "Unable to establish secure HTTPS connection to panel.keygate.example."
                else -> "Unable to connect to KEYGATE PANEL.\nPlease check your internet connection and try again."
            }
            Result.failure(Exception(msg))
        }
    }

    /**
     * The server's response is never inspected, so a non-2xx logout still ends in success, with
     * the local session cleared by the finally block on every path.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            apiService.logout()
        } catch (e: Exception) {
            // The local session is cleared even if the server call fails
        } finally {
            sessionManager.clearSession()
        }
        Result.success(Unit)
    }

    /**
     * Returns the same neutral confirmation for a 2xx and for every 4xx other than 404, so the
     * text gives no sign of whether the email has an account. A 404 or an HTML error page gives
     * the contact-administrator failure, and other 5xx codes give the generic server error.
     * Example: 400 with a JSON body returns success; 400 with an HTML page returns failure.
     */
    suspend fun requestPasswordReset(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.forgotPassword(mapOf("email" to email))
            if (response.isSuccessful) {
                Result.success("If an account exists for this email,\na password reset link has been sent.")
            } else {
                val code = response.code()
                val body = response.errorBody()?.string() ?: ""
                // The HTML test runs before any status check, so a 500 that returns an HTML page
                // maps to the administrator message, not the server-error one.
                val isHtml = body.contains("<html", ignoreCase = true)
                if (code == 404 || isHtml) {
                    Result.failure(Exception("Unable to submit password reset to panel.keygate.example.\nPlease contact system administrator for account credentials."))
                } else {
                    if (code >= 500) {
                        Result.failure(Exception("Server error. Please try again later."))
                    } else {
                        Result.success("If an account exists for this email,\na password reset link has been sent.")
                    }
                }
            }
        } catch (e: Exception) {
            val msg = if (e is UnknownHostException) {
                "Unable to connect to KEYGATE PANEL.\nThe device cannot resolve the production server.\nPlease check the device internet/DNS connection and try again."
            } else {
                "Unable to connect to KEYGATE PANEL.\nPlease check your internet connection and try again."
            }
            Result.failure(Exception(msg))
        }
    }

    /**
     * Fetches the app list and parses it with a fallback owner id taken from the cached user.
     * parseSingleApp uses that fallback only when an app object carries no usable owner key of its
     * own. A missing body is read as an empty array.
     */
    suspend fun getApps(): Result<List<AppItem>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getApps()
            if (response.isSuccessful) {
                val jsonString = response.body()?.string() ?: "[]"
                val cachedUser = sessionManager.getCachedUser()
                // The cached ownerId is used if it is not UUID-shaped; otherwise accountId is used
                // if it is not UUID-shaped; otherwise the fallback is null. Example: a cached
                // ownerId that is a 36-character UUID is skipped, and an accountId of "seller01"
                // becomes the fallback.
                val fallbackOwnerId = cachedUser?.ownerId?.takeIf { !isUuidString(it) }
                    ?: cachedUser?.accountId?.takeIf { !isUuidString(it) }
                Result.success(parseAppList(jsonString, fallbackOwnerId))
            } else {
                val code = response.code()
                if (code == 401) {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                } else {
                    val body = response.errorBody()?.string()
                    val formatted = formatApiError(code, body, "Failed to fetch applications")
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Network error loading applications: ${e.message}"))
        }
    }

    /**
     * Creates an app by name, then reads the whole app list again to return the server's full
     * record instead of the sparse create response. The first list entry whose id equals the new
     * id, or whose name equals the requested name ignoring case, is returned. When the list holds
     * no such entry, a local AppItem is built, but only if the create call itself succeeded.
     */
    suspend fun createApp(name: String): Result<AppItem> = withContext(Dispatchers.IO) {
        try {
            // Step 1: create the app
            val createResp = apiService.createApp(mapOf("name" to name))
            val newAppId = if (createResp.isSuccessful) {
                val bodyString = createResp.body()?.string()
                if (!bodyString.isNullOrBlank()) {
                    try {
                        val json = JSONObject(bodyString)
                        // Keys are tried in the order id, _id, appId, applicationId; optString
                        // with a blank default lets ifBlank move past missing keys. Example: for
                        // {"data":{"_id":"a1"}}, idPart is blank, data resolves to the nested
                        // object, and nestedId becomes "a1".
                        val idPart = json.optString("id", "").ifBlank { json.optString("_id", "") }.ifBlank { json.optString("appId", "") }.ifBlank { json.optString("applicationId", "") }
                        val data = json.optJSONObject("data") ?: json
                        val nestedId = data.optString("id", "").ifBlank { data.optString("_id", "") }.ifBlank { data.optString("appId", "") }.ifBlank { data.optString("applicationId", "") }
                        val finalId = idPart.ifBlank { nestedId }
                        // A blank id becomes null, and then the list search below matches on the
                        // name alone.
                        if (finalId.isNotBlank()) finalId else null
                    } catch (e: Exception) { null }
                } else {
                    null
                }
            } else {
                null
            }

            // Step 2: Fetch the complete app list from backend to retrieve full metadata & real credentials
            val allAppsResp = apiService.getApps()
            if (allAppsResp.isSuccessful) {
                val jsonString = allAppsResp.body()?.string() ?: ""

                // Find the new app by id or by name
                var realApp: AppItem? = null

                // Handles a bare array, or an object wrapping the array under apps, applications
                // or data. The other wrapper shapes that parseAppList accepts are not searched
                // here.
                if (jsonString.trim().startsWith("[")) {
                    val arr = JSONArray(jsonString)
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws on an element that is not an object; that throw
                        // ends in the outer catch as a failure, even when the create call
                        // succeeded.
                        val obj = arr.getJSONObject(i)
                        val currentId = obj.optString("id", "").ifBlank { obj.optString("_id", "") }.ifBlank { obj.optString("appId", "") }
                        val currentName = obj.optString("name", "")
                        if ((newAppId != null && currentId == newAppId) || currentName.equals(name, ignoreCase = true)) {
                            // The requested name is passed as the default, used only if the entry
                            // has no name-like key. No fallback owner id is passed here, unlike in
                            // getApps.
                            realApp = parseSingleApp(obj, name)
                            break
                        }
                    }
                } else {
                    val json = JSONObject(jsonString)
                    val arr = json.optJSONArray("apps") ?: json.optJSONArray("applications") ?: json.optJSONArray("data")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val currentId = obj.optString("id", "").ifBlank { obj.optString("_id", "") }.ifBlank { obj.optString("appId", "") }
                            val currentName = obj.optString("name", "")
                            if ((newAppId != null && currentId == newAppId) || currentName.equals(name, ignoreCase = true)) {
                                realApp = parseSingleApp(obj, name)
                                break
                            }
                        }
                    }
                }

                if (realApp != null) {
                    if (realApp.apiUrl.isNullOrBlank()) {
                        realApp = realApp.copy(apiUrl = "https://panel.keygate.example/api/1.2/")
                    }
                    Result.success(realApp)
                } else if (!createResp.isSuccessful) {
                    Result.failure(Exception("Failed to create application."))
                } else {
                    // Fall back to a local entry when the create succeeded but the list does not
                    // contain the new app
                    val localApp = AppItem(
                        id = newAppId ?: java.util.UUID.randomUUID().toString().replace("-", "").take(10),
                        internalApplicationId = newAppId,
                        name = name.trim(),
                        applicationKey = null,
                        apiUrl = "https://panel.keygate.example/api/1.2/",
                        status = "Active"
                    )
                    Result.success(localApp)
                }
            } else {
                // When the list call failed, the result depends only on the create response.
                if (createResp.isSuccessful) {
                    // When the create call returned no id, a 10-character id is cut from a random
                    // UUID with its dashes removed, and internalApplicationId stays null. This
                    // entry carries no application key or secret.
                    val localApp = AppItem(
                        id = newAppId ?: java.util.UUID.randomUUID().toString().replace("-", "").take(10),
                        internalApplicationId = newAppId,
                        name = name.trim(),
                        applicationKey = null,
                        apiUrl = "https://panel.keygate.example/api/1.2/",
                        status = "Active"
                    )
                    Result.success(localApp)
                } else {
                    Result.failure(Exception("Failed to create application."))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Failed to create application: ${e.message}"))
        }
    }

    /**
     * Loads licenses and fills each blank applicationName from a lookup built from the apps list.
     * Every app is indexed under its id, ownerId, appKey and applicationKey, so a license's
     * applicationId matches whichever of these it holds. A license with no match is shown as "App
     * #" plus the first eight characters of its id. Example: applicationId "abcdefgh1234" gives
     * "App #abcdefgh".
     */
    suspend fun getLicenses(cachedApps: List<AppItem>? = null): Result<List<LicenseItem>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getLicenses()
            if (response.isSuccessful) {
                val jsonString = response.body()?.string() ?: "[]"
                val rawLicenses = parseLicenseList(jsonString)

                // Only a null cachedApps triggers a getApps call; an empty list skips it. A failed
                // getApps gives an empty map, so every license without a name gets the "App #"
                // form.
                val appsList = cachedApps ?: getApps().getOrNull() ?: emptyList()
                val appsMap = mutableMapOf<String, String>()
                appsList.forEach { app ->
                    val appName = app.displayName
                    // When several apps share an owner key, as happens when parseSingleApp falls
                    // back to the cached owner id, the last app in the list owns that map entry.
                    app.id?.let { appsMap[it] = appName }
                    app.ownerId?.let { appsMap[it] = appName }
                    app.appKey?.let { appsMap[it] = appName }
                    app.applicationKey?.let { appsMap[it] = appName }
                }

                val mappedLicenses = rawLicenses.map { license ->
                    val aid = license.applicationId
                    // A license that already has a name keeps it; a blank name with no
                    // applicationId is left as it is.
                    val finalName = if (license.applicationName.isNullOrBlank() && !aid.isNullOrBlank()) {
                        val found = appsMap[aid]
                        found ?: "App #${aid.take(8)}"
                    } else {
                        license.applicationName
                    }
                    license.copy(applicationName = finalName)
                }
                Result.success(mappedLicenses)
            } else {
                val code = response.code()
                if (code == 401) {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                } else {
                    val body = response.errorBody()?.string()
                    val formatted = formatApiError(code, body, "Failed to fetch licenses")
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Network error loading licenses: ${e.message}"))
        }
    }

    /**
     * On a 2xx, calls getLicenses and returns the first listed license whose applicationId equals
     * the requested one, or else the first license of any app. If that lookup fails or returns
     * nothing, a local LicenseItem is returned with the duration written as a day count. Example:
     * 30 becomes "30 Days".
     */
    suspend fun createLicense(applicationId: String, durationDays: Int, type: String = "standard"): Result<LicenseItem> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.createLicense(CreateLicenseRequest(applicationId, durationDays, durationDays, type, 1))
            if (response.isSuccessful) {
                // Look up the newly generated license
                val getLicensesResp = getLicenses()
                if (getLicensesResp.isSuccess) {
                    val allLicenses = getLicensesResp.getOrNull() ?: emptyList()
                    val matched = allLicenses.find { it.applicationId == applicationId }
                        ?: allLicenses.firstOrNull()
                    if (matched != null) {
                        return@withContext Result.success(matched)
                    }
                }
                return@withContext Result.success(LicenseItem(
                    applicationId = applicationId,
                    duration = "$durationDays Days",
                    type = type,
                    status = "active"
                ))
            }

            // Any non-2xx status ends here without reading the error body or checking for 401.
            Result.failure(Exception("Failed to create license."))
        } catch (e: Exception) {
            Result.failure(Exception("Failed to create license: ${e.message}"))
        }
    }

    /**
     * Tries three endpoints in order and returns the first usable response, meaning a 2xx body
     * that is neither blank nor HTML. A 401 stops the loop and clears the session, and a 403 stops
     * it with PremiumRequiredException. Other error codes and exceptions move on to the next
     * endpoint. If none of the three qualifies, users are built from licenses instead.
     * applicationId is passed only to the users and customers calls.
     */
    suspend fun getUsers(applicationId: String? = null, cachedApps: List<AppItem>? = null, cachedLicenses: List<LicenseItem>? = null): Result<List<UserItem>> = withContext(Dispatchers.IO) {
        val urlsToTry = listOf(
            "/api/users",
            "/api/licenses",
            "/api/customers"
        )

        for (path in urlsToTry) {
            try {
                // The path strings only choose which apiService method runs; they are never used
                // as URLs.
                val response = when (path) {
                    "/api/licenses" -> apiService.getLicenses()
                    "/api/customers" -> apiService.getCustomers(applicationId)
                    else -> apiService.getUsers(applicationId)
                }

                if (response.isSuccessful) {
                    val bodyString = response.body()?.string() ?: ""
                    // An HTML body is treated like a blank one and moves the loop on to the next
                    // endpoint.
                    if (bodyString.isBlank() || bodyString.contains("<html", ignoreCase = true)) continue // Try next endpoint if HTML returned

                    // Whichever endpoint answered, the licenses one included, its body goes
                    // through the same user parser. A body that parses to no users still returns
                    // an empty success; the license fallback below runs only when no endpoint
                    // qualifies.
                    val parsedUsers = parseUserList(bodyString).toMutableList()

                    // Pre-match licenses for the returned users
                    val myLicenses = cachedLicenses ?: getLicenses().getOrNull() ?: emptyList()
                    for (i in parsedUsers.indices) {
                        val user = parsedUsers[i]
                        // A license matches when its userId equals the user's id or its
                        // redeemedUser equals the username. The first match overwrites licenseKey,
                        // expiresAt and plan, even if the user already had values for them.
                        val matchedLic = myLicenses.find { it.userId == user.id || it.redeemedUser == user.username }

                        if (matchedLic != null) {
                            parsedUsers[i] = user.copy(
                                licenseKey = matchedLic.licenseKey,
                                expiresAt = matchedLic.expiresAt,
                                plan = matchedLic.type
                            )
                        }
                    }

                    return@withContext Result.success(parsedUsers)
                } else {
                    val code = response.code()
                    if (code == 401) {
                        sessionManager.clearSession()
                        return@withContext Result.failure(UnauthorizedException())
                    }
                    if (code == 403) {
                        return@withContext Result.failure(PremiumRequiredException())
                    }
                    // Try next endpoint
                }
            } catch (e: Exception) {
                // Try next endpoint
            }
        }

        // Fallback: build client users from the licenses
        try {
            // Reuses getLicenses, which makes its own request unless cachedLicenses is given. An
            // empty license list gives an empty success, not an error.
            val myLicenses = cachedLicenses ?: getLicenses().getOrNull() ?: emptyList()
            // Each license becomes one user. id falls back to the license key, and username falls
            // back to "Client " plus the first six characters of displayKey in upper case;
            // example: "abc123xyz" gives "Client ABC123". status gets its first letter
            // capitalised, so "active" becomes "Active".
            val dynamicUsers = myLicenses.map { lic ->
                UserItem(
                    id = lic.id ?: lic.licenseKey,
                    username = lic.redeemedUser ?: "Client ${lic.displayKey.take(6).uppercase(Locale.getDefault())}",
                    email = "",
                    applicationId = lic.applicationId,
                    applicationName = lic.applicationName,
                    licenseKey = lic.licenseKey,
                    plan = lic.type ?: "default",
                    status = lic.status?.replaceFirstChar { it.uppercase() } ?: "Active",
                    expiresAt = lic.expiresAt,
                    hwidProtection = false
                )
            }
            return@withContext Result.success(dynamicUsers)
        } catch (e: Exception) {
            return@withContext Result.failure(Exception("Connected to KEYGATE PANEL.\nNo users endpoint is available for this account."))
        }
    }

    /**
     * Sends only applicationId, username and password. The request's email is used only to fill
     * the local UserItem when the response body is blank. A non-blank body that is not a JSON
     * object makes JSONObject throw, and the outer catch reports that as a create failure.
     */
    suspend fun createUser(request: CreateUserRequest): Result<UserItem> = withContext(Dispatchers.IO) {
        try {
            val appId = request.applicationId

            val response = apiService.createUser(mapOf("applicationId" to request.applicationId, "username" to request.username, "password" to request.password))
            if (response.isSuccessful) {
                val bodyString = response.body()?.string()
                if (!bodyString.isNullOrBlank()) {
                    return@withContext Result.success(parseSingleUser(JSONObject(bodyString)))
                }
                return@withContext Result.success(UserItem(
                    username = request.username,
                    email = request.email,
                    applicationId = appId
                ))
            } else {
                val code = response.code()
                if (code == 401) {
                    sessionManager.clearSession()
                    return@withContext Result.failure(UnauthorizedException())
                }
                if (code == 403) {
                    return@withContext Result.failure(PremiumRequiredException())
                }

                // Codes other than 401 and 403 get a fixed message; the error body is not read.
                return@withContext Result.failure(Exception("Failed to create subscription."))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Failed to create subscription: ${e.message}"))
        }
    }

    /**
     * Maps the status of the update call: 401 clears the session, 403 gives
     * PremiumRequiredException, and any other failure uses formatApiError. The error body is read
     * before the branching, so it is consumed on the 401 and 403 paths too.
     */
    suspend fun updateUser(request: UpdateUserRequest): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.updateUser(request)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                val code = response.code()
                val body = response.errorBody()?.string()
                val formatted = formatApiError(code, body, "Failed to update user")
                if (code == 401) {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                } else if (code == 403) {
                    Result.failure(PremiumRequiredException())
                } else {
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Network error updating user: ${e.message}"))
        }
    }

    suspend fun deleteUser(userId: String, applicationId: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The first attempt sends the id in the request body under both id and userId; only on
            // a non-2xx does the query-parameter form run.
            val regularResp = apiService.deleteUser(DeleteUserRequest(id = userId, userId = userId))
            if (regularResp.isSuccessful) {
                return@withContext Result.success(Unit)
            }

            val fallbackResp = apiService.deleteUserQuery(userId = userId, id = userId)
            if (fallbackResp.isSuccessful) {
                return@withContext Result.success(Unit)
            }

            // Only the second response decides the error, so a 401 from the first call alone never
            // clears the session.
            val code = fallbackResp.code()
            val body = fallbackResp.errorBody()?.string()
            val formatted = formatApiError(code, body, "Failed to delete user")
            if (code == 401) {
                sessionManager.clearSession()
                Result.failure(UnauthorizedException())
            } else if (code == 403) {
                Result.failure(PremiumRequiredException())
            } else {
                Result.failure(Exception(formatted))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Network error deleting user: ${e.message}"))
        }
    }

    /**
     * Unlike the other list calls, only status 200 counts as success; a 201 or 204 falls to the
     * else branch and is reported through formatApiError. Exceptions are returned as they are, not
     * wrapped, so callers see the original type, such as UnknownHostException.
     */
    suspend fun getSessions(): Result<List<SessionItem>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getSessions()
            when (response.code()) {
                200 -> {
                    val body = response.body()?.string() ?: "[]"
                    Result.success(parseSessionList(body))
                }
                401 -> {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                }
                403 -> {
                    // The text follows formatApiError's three-line layout by hand, so this 403
                    // reads like the other API errors.
                    Result.failure(PremiumRequiredException("Status: 403\nMessage: premium_required\nReason: Sessions monitoring requires an upgraded plan."))
                }
                else -> {
                    val formatted = formatApiError(response.code(), response.errorBody()?.string(), "Sessions endpoint unavailable")
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same flow as getSessions against the files endpoint: 200 parses the list, 401 clears the
     * session, 403 signals that a premium plan is needed, and any other code or raw exception is a
     * failure.
     */
    suspend fun getFiles(): Result<List<FileItem>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getFiles()
            when (response.code()) {
                200 -> {
                    val body = response.body()?.string() ?: "[]"
                    Result.success(parseFileList(body))
                }
                401 -> {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                }
                403 -> {
                    Result.failure(PremiumRequiredException("Status: 403\nMessage: premium_required\nReason: Protected File Distribution requires a premium plan."))
                }
                else -> {
                    val formatted = formatApiError(response.code(), response.errorBody()?.string(), "Files endpoint unavailable")
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Follows getFiles for remote variables. A missing body is read as "[]", so a 200 with no body
     * yields an empty list.
     */
    suspend fun getVariables(): Result<List<VariableItem>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getVariables()
            when (response.code()) {
                200 -> {
                    val body = response.body()?.string() ?: "[]"
                    Result.success(parseVariableList(body))
                }
                401 -> {
                    sessionManager.clearSession()
                    Result.failure(UnauthorizedException())
                }
                403 -> {
                    Result.failure(PremiumRequiredException("Status: 403\nMessage: premium_required\nReason: Remote Cloud Variables requires a premium plan."))
                }
                else -> {
                    val formatted = formatApiError(response.code(), response.errorBody()?.string(), "Variables endpoint unavailable")
                    Result.failure(Exception(formatted))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // -------------------------------------------------------------------------
    // Parsers & Utilities
    // -------------------------------------------------------------------------

    private fun parseUser(jsonString: String): User {
        // Reads a user from a profile or login body that may wrap it under user or data, or give
        // it at the top level. Each field tries several key spellings, and the first non-blank
        // value wins. Text that is not valid JSON yields a placeholder named "Authenticated User".
        return try {
            val json = JSONObject(jsonString)
            // user takes precedence over data, so a body carrying both is read only from user.
            val user = json.optJSONObject("user") ?: json.optJSONObject("data") ?: json

            val id = user.optString("id").takeIf { it.isNotBlank() }
                ?: user.optString("_id").takeIf { it.isNotBlank() }

            // accountId falls back to id, and below id falls back to accountId, so either key
            // alone fills both fields.
            val accountId = user.optString("accountId").takeIf { it.isNotBlank() }
                ?: user.optString("account_id").takeIf { it.isNotBlank() }
                ?: id // fallback to the user id if account id is not present

            // The chain also accepts app and seller key names, and last of all accountId when it
            // is not UUID-shaped. Example: with no owner keys and accountId "seller01", ownerId
            // becomes "seller01"; an accountId that is a 36-character UUID gives null.
            val rawOwnerId = user.optString("ownerId").takeIf { it.isNotBlank() }
                ?: user.optString("ownerid").takeIf { it.isNotBlank() }
                ?: user.optString("owner_id").takeIf { it.isNotBlank() }
                ?: user.optString("owner").takeIf { it.isNotBlank() }
                ?: user.optString("appKey").takeIf { it.isNotBlank() }
                ?: user.optString("applicationKey").takeIf { it.isNotBlank() }
                ?: user.optString("sellerKey").takeIf { it.isNotBlank() }
                ?: accountId?.takeIf { !isUuidString(it) }
            // Once a non-blank key is found the chain stops, so a UUID stored under ownerId makes
            // ownerId null here without trying the later keys.
            val ownerId = rawOwnerId?.takeIf { !isUuidString(it) }

            val username = user.optString("username").takeIf { it.isNotBlank() }
                ?: user.optString("name").takeIf { it.isNotBlank() }
            val email = user.optString("email").takeIf { it.isNotBlank() }

            // Extract Plan directly from any backend key or nested subscription!
            val plan = user.optString("plan").takeIf { it.isNotBlank() }
                ?: user.optString("subscription").takeIf { it.isNotBlank() }
                ?: user.optString("tier").takeIf { it.isNotBlank() }
                ?: user.optString("subscriptionTier").takeIf { it.isNotBlank() }
                ?: user.optString("subscription_tier").takeIf { it.isNotBlank() }
                ?: user.optString("membership").takeIf { it.isNotBlank() }
                ?: user.optJSONObject("subscription")?.optString("plan")?.takeIf { it.isNotBlank() }
                ?: user.optJSONObject("subscription")?.optString("tier")?.takeIf { it.isNotBlank() }
                ?: user.optJSONObject("subscription")?.optString("name")?.takeIf { it.isNotBlank() }
                ?: json.optString("plan").takeIf { it.isNotBlank() }
                ?: json.optString("subscription").takeIf { it.isNotBlank() }
                ?: json.optJSONObject("subscription")?.optString("plan")?.takeIf { it.isNotBlank() }
                ?: json.optJSONObject("subscription")?.optString("tier")?.takeIf { it.isNotBlank() }
                ?: user.optString("role").takeIf { it.isNotBlank() }
                ?: "Free"

            // plan checks string keys on the user object first, then subscription objects, then
            // the top-level body, then role, and ends at "Free". role has its own default: with no
            // role key it becomes "Developer".
            val role = user.optString("role", "").takeIf { it.isNotBlank() } ?: "Developer"
            val status = user.optString("status", "").takeIf { it.isNotBlank() } ?: "Active"
            val createdAt = user.optString("createdAt", "").takeIf { it.isNotBlank() }

            User(
                id = id ?: accountId,
                username = username ?: "Developer",
                email = email,
                plan = plan,
                accountId = accountId ?: id,
                ownerId = ownerId,
                createdAt = createdAt,
                status = status,
                role = role
            )
        } catch (e: Exception) {
            // On this path plan is explicitly null, unlike the "Free" default given to a body that
            // parses.
            User(username = "Authenticated User", plan = null)
        }
    }

    /**
     * Used to reject UUID-shaped values as owner keys and, in extractInternalAppId, to prefer them
     * as app ids. Null or blank input gives false, and surrounding spaces are trimmed first.
     * Example: a 32-character hex string without dashes passes, while "seller01" fails.
     */
    fun isUuidString(str: String?): Boolean {
        if (str.isNullOrBlank()) return false
        val trimmed = str.trim()
        // Treats any 32–36 character string of hex digits and dashes as a UUID.
        return trimmed.matches(Regex("^[0-9a-fA-F-]{32,36}$"))
    }

    /**
     * Looks for an app secret in three stages: known key names in a fixed order, then any key
     * whose lowercase name contains "secret" but not "show", then the same search run recursively
     * inside known container objects. The first non-blank value wins.
     */
    private fun extractSecret(obj: JSONObject): String? {
        // 1. Direct checks
        val directKeys = listOf(
            "secret", "appSecret", "app_secret", "secretKey", "secret_key",
            "applicationSecret", "application_secret", "clientSecret", "client_secret",
            "apiSecret", "api_secret"
        )
        for (key in directKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null) return v
        }

        // 2. Heuristic key search: find any key containing 'secret' but not 'show'
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val kLower = k.lowercase()
            if (kLower.contains("secret") && !kLower.contains("show")) {
                val v = obj.optString(k).takeIf { it.isNotBlank() }
                if (v != null) return v
            }
        }

        // 3. Nested checks for typical containers
        val nestedKeys = listOf("credentials", "auth", "keys", "security", "config", "details", "data")
        for (nKey in nestedKeys) {
            val nestedObj = obj.optJSONObject(nKey)
            if (nestedObj != null) {
                // The recursion goes only as deep as these container keys are nested inside one
                // another in the body.
                val secret = extractSecret(nestedObj)
                if (!secret.isNullOrBlank()) return secret
            }
        }
        return null
    }

    /**
     * Finds the owner or app key with the same staged search as extractSecret, but rejects every
     * UUID-shaped candidate. Stage 2 accepts names containing owner, appkey or seller, or key
     * without secret or license, so licenseKey and secretKey never qualify. Nested calls pass
     * null, so the cached fallback applies once, after all nesting. Example:
     * {"id":"u1","details":{"seller_key":"S9"}} finds nothing at the top level, then "S9" inside
     * details.
     */
    private fun extractOwnerId(obj: JSONObject, fallbackUserOwnerId: String? = null): String? {
        // 1. Direct checks
        val directKeys = listOf(
            "ownerId", "ownerid", "owner_id", "owner", "applicationKey", "application_key",
            "appKey", "app_key", "key", "sellerKey", "seller_key", "apiKey", "api_key",
            "clientKey", "client_key", "accountOwnerId", "account_owner_id"
        )
        for (key in directKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() && obj.optJSONObject(key) == null }
            // Values that look like UUIDs are skipped at every stage, so a UUID in "ownerId" does
            // not stop the search; nested objects are left to stage 3.
            if (v != null && !isUuidString(v)) return v
        }

        // 2. Heuristic key search for keys containing 'owner', 'appKey', 'seller', or 'key' (but not secrets)
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val kLower = k.lowercase()
            // Example: "ownerName" and "api_token_key" qualify, while "licenseKey" and "secretKey"
            // do not.
            if ((kLower.contains("owner") || kLower.contains("appkey") || kLower.contains("seller") || (kLower.contains("key") && !kLower.contains("secret") && !kLower.contains("license")))) {
                val v = obj.optString(k).takeIf { it.isNotBlank() && obj.optJSONObject(k) == null }
                if (v != null && !isUuidString(v)) return v
            }
        }

        // 3. Nested checks
        val nestedKeys = listOf("credentials", "auth", "keys", "security", "config", "details", "data", "seller", "owner")
        for (nKey in nestedKeys) {
            val nestedObj = obj.optJSONObject(nKey)
            if (nestedObj != null) {
                val id = extractOwnerId(nestedObj, null)
                if (!id.isNullOrBlank() && !isUuidString(id)) return id
            }
        }

        // 4. Fallback to the seller's cached ownerId
        if (!fallbackUserOwnerId.isNullOrBlank() && !isUuidString(fallbackUserOwnerId)) {
            return fallbackUserOwnerId
        }

        return null
    }

    /**
     * A UUID-shaped value under any id key wins over a non-UUID one. Example: with id "7" and a
     * UUID under uuid, the UUID is returned even though id comes first in the list. Without any
     * UUID, the first non-blank key in order wins, here "7".
     */
    private fun extractInternalAppId(obj: JSONObject): String? {
        val idKeys = listOf("id", "_id", "applicationId", "appId", "uuid")
        // 1. Try fields that strictly look like a UUID
        for (key in idKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null && isUuidString(v)) return v
        }
        // 2. If none look like UUID, pick the first non-blank one in priority order
        for (key in idKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null) return v
        }
        return null
    }

    /**
     * Maps one loosely shaped app object to an AppItem. Each field takes the first non-blank value
     * among several key spellings, with defaults "Application" (when defaultName is also null),
     * "1.0" and "Active". The single owner key from extractOwnerId fills ownerId, appKey and
     * applicationKey, and the single secret fills secret and appSecret. apiUrl is always the fixed
     * production URL, whatever the object holds.
     */
    fun parseSingleApp(obj: JSONObject, defaultName: String? = null, fallbackOwnerId: String? = null): AppItem {
        val extractedId = extractInternalAppId(obj)

        val nameKeys = listOf("name", "appName", "app_name", "title", "applicationName")
        // defaultName is only a fallback; a name-like key in the object always overrides it.
        var name = defaultName
        for (key in nameKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null) {
                name = v
                break
            }
        }

        val versionKeys = listOf("version", "appVersion", "app_version")
        var version = "1.0"
        for (key in versionKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null) {
                version = v
                break
            }
        }

        val realOwnerKey = extractOwnerId(obj, fallbackOwnerId)
        val realSecret = extractSecret(obj)

        val statusKeys = listOf("status", "state")
        var status = "Active"
        for (key in statusKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null) {
                status = v
                break
            }
        }

        val createdAtKeys = listOf("createdAt", "created_at")
        var createdAt: String? = null
        for (key in createdAtKeys) {
            val v = obj.optString(key).takeIf { it.isNotBlank() }
            if (v != null) {
                createdAt = v
                break
            }
        }

        // All credential fields carry the single owner key
        return AppItem(
            id = extractedId,
            internalApplicationId = extractedId,
            name = name ?: "Application",
            version = version,
            ownerId = realOwnerKey,
            appKey = realOwnerKey,
            applicationKey = realOwnerKey,
            secret = realSecret,
            appSecret = realSecret,
            apiUrl = "https://panel.keygate.example/api/1.2/",
            status = status,
            createdAt = createdAt
        )
    }

    /**
     * Accepts these shapes: a bare array; an object with an array under apps, applications, result
     * or data; a data object holding apps, applications or items; a single app under app or
     * application; a top-level object that looks like one app; or an object map under apps,
     * applications or data. Array items that are not objects are skipped. Any parse exception
     * throws away everything parsed so far and gives an empty list.
     */
    private fun parseAppList(jsonString: String, fallbackOwnerId: String? = null): List<AppItem> {
        return try {
            val trimmed = jsonString.trim()
            val appsList = mutableListOf<AppItem>()
            if (trimmed.startsWith("[")) {
                val arr = JSONArray(trimmed)
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { appsList.add(parseSingleApp(it, fallbackOwnerId = fallbackOwnerId)) }
                }
            } else if (trimmed.startsWith("{")) {
                val json = JSONObject(trimmed)

                val arr = json.optJSONArray("apps")
                    ?: json.optJSONArray("applications")
                    ?: json.optJSONArray("result")
                    ?: json.optJSONArray("data")
                    ?: json.optJSONObject("data")?.let { it.optJSONArray("apps") ?: it.optJSONArray("applications") ?: it.optJSONArray("items") }

                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { appsList.add(parseSingleApp(it, fallbackOwnerId = fallbackOwnerId)) }
                    }
                } else {
                    val appObj = json.optJSONObject("app") ?: json.optJSONObject("application")
                    if (appObj != null) {
                        appsList.add(parseSingleApp(appObj, fallbackOwnerId = fallbackOwnerId))
                    } else if (json.has("name") && (json.has("ownerId") || json.has("ownerid") || json.has("secret") || json.has("id") || json.has("_id") || json.has("appKey"))) {
                        appsList.add(parseSingleApp(json, fallbackOwnerId = fallbackOwnerId))
                    } else {
                        val appsObj = json.optJSONObject("apps")
                            ?: json.optJSONObject("applications")
                            ?: json.optJSONObject("data")
                        if (appsObj != null) {
                            // Map values that are not objects are skipped, and the map keys
                            // themselves are not used.
                            val keys = appsObj.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                appsObj.optJSONObject(key)?.let { appsList.add(parseSingleApp(it, fallbackOwnerId = fallbackOwnerId)) }
                            }
                        }
                    }
                }
            }
            appsList
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Decodes licenses with Moshi, from a bare array or from the licenses or data array of an
     * object; an object with neither gives an empty array. Any Moshi or JSON error, even in a
     * single element, returns an empty list for the whole response.
     */
    private fun parseLicenseList(jsonString: String): List<LicenseItem> {
        return try {
            if (jsonString.trim().startsWith("[")) {
                val type = Types.newParameterizedType(List::class.java, LicenseItem::class.java)
                val adapter: JsonAdapter<List<LicenseItem>> = moshi.adapter(type)
                adapter.fromJson(jsonString) ?: emptyList()
            } else {
                val json = JSONObject(jsonString)
                val arr = json.optJSONArray("licenses") ?: json.optJSONArray("data") ?: JSONArray()
                val type = Types.newParameterizedType(List::class.java, LicenseItem::class.java)
                val adapter: JsonAdapter<List<LicenseItem>> = moshi.adapter(type)
                adapter.fromJson(arr.toString()) ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Accepts the same shapes as parseLicenseList, with users or data as the wrapper key. Each
     * element goes through parseSingleUser, so one malformed element falls back to manual reading
     * instead of failing the whole list. Elements that are not objects are skipped.
     */
    internal fun parseUserList(jsonString: String): List<UserItem> {
        return try {
            val itemsList = mutableListOf<UserItem>()
            if (jsonString.trim().startsWith("[")) {
                val arr = JSONArray(jsonString)
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { itemsList.add(parseSingleUser(it)) }
                }
            } else {
                val json = JSONObject(jsonString)
                val arr = json.optJSONArray("users") ?: json.optJSONArray("data") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { itemsList.add(parseSingleUser(it)) }
                }
            }
            itemsList
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Moshi decodes the object's JSON text; a thrown error or a null result switches to reading
     * fields by hand. Moshi caches the adapters it has built, so the lookup on each call costs
     * little.
     */
    internal fun parseSingleUser(obj: JSONObject): UserItem {
        // Try a Moshi adapter first
        val adapter = moshi.adapter(UserItem::class.java)
        return try {
            adapter.fromJson(obj.toString()) ?: fallbackUser(obj)
        } catch (e: Exception) {
            fallbackUser(obj)
        }
    }

    /**
     * Reads each field from a chain of alternate keys, using optString's fallback argument with
     * the innermost value as the default. optString returns the fallback only when a key is
     * absent, so a present but empty key wins over later alternatives; plan and status then use
     * ifBlank to restore their defaults. hwidProtection is true when neither key is present.
     * Example: {"name":"bob","banned":true} gives username "bob", status "Banned" and plan
     * "default".
     */
    private fun fallbackUser(obj: JSONObject): UserItem {
        // expiry prefers the expiry key over expiresAt, while the expiresAt field below prefers
        // expiresAt over expiry, so both fields are filled when only one key exists.
        val expiryVal: String? = obj.optString("expiry", obj.optString("expiresAt", null))
        val expiry = expiryVal?.takeIf { it.isNotBlank() }
        return UserItem(
            id = obj.optString("id", obj.optString("_id", obj.optString("userId", null))),
            username = obj.optString("username", obj.optString("name", "User")),
            email = obj.optString("email", null),
            applicationId = obj.optString("applicationId", obj.optString("appId", null)),
            licenseKey = obj.optString("licenseKey", obj.optString("license", obj.optString("key", null))),
            plan = obj.optString("plan", obj.optString("subscription", "default")).ifBlank { "default" },
            hwid = obj.optString("hwid", obj.optString("hardwareId", "")).takeIf { it.isNotBlank() },
            hwidProtection = if (obj.has("hwidProtection")) obj.optBoolean("hwidProtection", true) else obj.optBoolean("hwid_protection", true),
            status = obj.optString("status", if (obj.optBoolean("banned", false)) "Banned" else "Active").ifBlank { "Active" },
            expiry = expiry,
            expiresAt = obj.optString("expiresAt", expiry),
            createdAt = obj.optString("createdAt", obj.optString("created", null)),
            updatedAt = obj.optString("updatedAt", null),
            lastActivity = obj.optString("lastActivity", obj.optString("lastLogin", null)),
            discordId = obj.optString("discordId", obj.optString("discord", null)),
            notes = obj.optString("notes", null)
        )
    }

    /**
     * Decodes sessions the same way as parseLicenseList, with sessions or data as the wrapper key.
     * A failure anywhere gives an empty list, so getSessions then reports success with no items.
     */
    private fun parseSessionList(jsonString: String): List<SessionItem> {
        return try {
            if (jsonString.trim().startsWith("[")) {
                val type = Types.newParameterizedType(List::class.java, SessionItem::class.java)
                val adapter: JsonAdapter<List<SessionItem>> = moshi.adapter(type)
                adapter.fromJson(jsonString) ?: emptyList()
            } else {
                val json = JSONObject(jsonString)
                val arr = json.optJSONArray("sessions") ?: json.optJSONArray("data") ?: JSONArray()
                val type = Types.newParameterizedType(List::class.java, SessionItem::class.java)
                val adapter: JsonAdapter<List<SessionItem>> = moshi.adapter(type)
                adapter.fromJson(arr.toString()) ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Decodes files from a bare array or from the files or data array. A body that is neither an
     * array nor a JSON object, such as an HTML page, makes JSONObject throw and gives an empty
     * list.
     */
    private fun parseFileList(jsonString: String): List<FileItem> {
        return try {
            if (jsonString.trim().startsWith("[")) {
                val type = Types.newParameterizedType(List::class.java, FileItem::class.java)
                val adapter: JsonAdapter<List<FileItem>> = moshi.adapter(type)
                adapter.fromJson(jsonString) ?: emptyList()
            } else {
                val json = JSONObject(jsonString)
                val arr = json.optJSONArray("files") ?: json.optJSONArray("data") ?: JSONArray()
                val type = Types.newParameterizedType(List::class.java, FileItem::class.java)
                val adapter: JsonAdapter<List<FileItem>> = moshi.adapter(type)
                adapter.fromJson(arr.toString()) ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Decodes variables with variables or data as the wrapper key. Trimming is used only for the
     * array test; Moshi and JSONObject read the untrimmed text.
     */
    private fun parseVariableList(jsonString: String): List<VariableItem> {
        return try {
            if (jsonString.trim().startsWith("[")) {
                val type = Types.newParameterizedType(List::class.java, VariableItem::class.java)
                val adapter: JsonAdapter<List<VariableItem>> = moshi.adapter(type)
                adapter.fromJson(jsonString) ?: emptyList()
            } else {
                val json = JSONObject(jsonString)
                val arr = json.optJSONArray("variables") ?: json.optJSONArray("data") ?: JSONArray()
                val type = Types.newParameterizedType(List::class.java, VariableItem::class.java)
                val adapter: JsonAdapter<List<VariableItem>> = moshi.adapter(type)
                adapter.fromJson(arr.toString()) ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Pulls a server message for formatApiError from error, then message, then msg. When none is
     * present it returns an empty string, which formatApiError replaces with its default.
     */
    private fun parseErrorMessage(errorBody: String?): String {
        if (errorBody.isNullOrBlank()) return ""
        return try {
            val json = JSONObject(errorBody)
            json.optString("error", json.optString("message", json.optString("msg", "")))
        } catch (e: Exception) {
            // Text that is not JSON is reported as an HTML response or cut to its first 120
            // characters. Example: a plain "Bad gateway" body is returned whole.
            if (errorBody.contains("<html", ignoreCase = true)) "HTML error response from server" else errorBody.take(120)
        }
    }
}
