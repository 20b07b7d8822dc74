/*
 * Exercises AuthRepository, ApiClient and UsersLoader against a MockWebServer that serves queued
 * answers in order, one per request. setUp points the client at the server through the
 * api.base.url system property before building the SessionManager, the client and the repository,
 * and tearDown clears that property. Tests queue answers, call the code and check the parsed
 * result, the error message, the stored session, or the requests the server recorded through
 * takeRequest.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.api.ApiClient
import com.example.data.model.AppItem
import com.example.data.model.CreateUserRequest
import com.example.data.model.LicenseItem
import com.example.data.model.LoginRequest
import com.example.data.repository.AuthRepository
import com.example.data.repository.PremiumRequiredException
import com.example.data.repository.UnauthorizedException
import com.example.data.repository.UsersLoader
import com.example.data.repository.createLicenseResult
import com.example.data.repository.createUserResult
import com.example.data.session.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's rules and error paths, against scripted backend answers. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    /**
     * MockWebServer acts as a JUnit rule here: it starts before each test and shuts down after it.
     */
    @get:Rule
    val server = MockWebServer()

    /**
     * Rebuilt in setUp for each test. The same SessionManager goes to both the client and the
     * repository, so tests can read what either one stored.
     */
    private lateinit var sessions: SessionManager
    private lateinit var repository: AuthRepository

    @Before
    fun setUp() {
        // Set before ApiClient is built; server.url("/") gives the server's root address with a
        // trailing slash.
        System.setProperty("api.base.url", server.url("/").toString())
        sessions = SessionManager(ApplicationProvider.getApplicationContext())
        repository = AuthRepository(ApiClient(sessions), sessions)
    }

    @After
    fun tearDown() {
        // Cleared so that later tests in the run do not find this test's server address, since the
        // server shuts down after each test.
        System.clearProperty("api.base.url")
    }

    /**
     * Queues one scripted answer. Answers are served in the order they were queued, one per
     * request, with an empty body by default.
     */
    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun formatApiErrorNamesTheReasonOfEachStatusAndPrefersTheServersMessage() {
        // Each listed status has its own reason. Statuses 502 and 500 read as server errors naming
        // the host, while 504 and 429 fall back to Backend returned HTTP code.
        val reasons = mapOf(
            401 to "Session unauthorized or expired. Please sign in again.",
            403 to "Free plan limit reached or feature requires an upgrade. Please upgrade your plan on the official website.",
            404 to "Endpoint or resource not found on backend (HTTP 404).",
            502 to "Internal server error on panel.keygate.example.",
            422 to "Validation error in request payload.",
            400 to "Invalid request parameters sent to backend.",
            504 to "Backend returned HTTP 504."
        )
        // The result has three lines: Status, then Message taken from the body's error field, then
        // Reason.
        reasons.forEach { (code, reason) ->
            assertEquals("Status: $code\nMessage: taken\nReason: $reason", repository.formatApiError(code, """{"error":"taken"}""", "Default"))
        }
        // A message field serves as well as an error field.
        assertEquals("Message: m", repository.formatApiError(400, """{"message":"m"}""", "Default").lines()[1])
        // An error of just Request failed counts as no message, so the caller's default is used,
        // as it is for a null body.
        assertEquals("Message: Default", repository.formatApiError(400, """{"error":"Request failed"}""", "Default").lines()[1])
        assertEquals("Message: Default", repository.formatApiError(400, null, "Default").lines()[1])
        // An HTML body gives a fixed message instead of its markup.
        assertEquals("Message: HTML error response from server", repository.formatApiError(502, "<html>Bad gateway</html>", "Default").lines()[1])
        // A plain-text body is cut to its first 120 characters, so 300 x's give 120.
        assertEquals("Message: " + "x".repeat(120), repository.formatApiError(500, "x".repeat(300), "Default").lines()[1])
    }

    @Test
    fun appListsParseFromAnArrayOrAWrappedObjectAndAMalformedBodyGivesNone() = runBlocking {
        answer(200, """[{"id":"a1","name":"One","ownerId":"0f8fad5b-d9cb-469f-a165-70867728950e","appKey":"key1","secret":"s1"}]""")
        val fromArray = repository.getApps().getOrThrow().single()
        // From a bare array: appKey and secret are read, and the secret shows as displaySecret.
        assertEquals(listOf("a1", "One", "key1", "s1"), listOf(fromArray.id, fromArray.name, fromArray.ownerId, fromArray.displaySecret))

        // A data.applications wrapper is unwrapped, and _id and title stand in for id and name.
        answer(200, """{"data":{"applications":[{"_id":"b2","title":"Two","version":"3.1"}]}}""")
        val wrapped = repository.getApps().getOrThrow().single()
        assertEquals(listOf("b2", "Two", "3.1"), listOf(wrapped.id, wrapped.name, wrapped.version))

        // An owner object's key is used as the owner id when no ownerId field is given.
        answer(200, """[{"id":"c3","name":"Three","owner":{"key":"ownerkey3"}}]""")
        assertEquals("ownerkey3", repository.getApps().getOrThrow().single().ownerId)

        answer(200, "not json")
        // A body that is not JSON gives an empty list, not a failure.
        assertTrue(repository.getApps().getOrThrow().isEmpty())
    }

    @Test
    fun aRejectedAppCreateFailsAndANewLicenseKeepsTheKeyNestedInIt() = runBlocking {
        answer(403, """{"error":"limit"}""")
        answer(200, """[{"id":"a1","name":"One"}]""")
        // The failure carries createApp's own fixed message, not the backend's limit error.
        assertEquals("Failed to create application.", repository.createApp("Two").exceptionOrNull()?.message)

        answer(201, """{"license":{"id":"l1","key":"AB12-CD34"}}""")
        // The key comes inside a license object in a 201 answer, and displayKey must read it from
        // there.
        assertEquals("AB12-CD34", repository.createLicenseResult("a1", 30, "standard").getOrThrow().displayKey)
    }

    @Test
    fun licensesTakeTheirAppNameFromTheAppsOrAShortIdWhenNoAppMatches() = runBlocking {
        answer(200, """{"licenses":[{"key":"K1","applicationId":"a1"},{"key":"K2","applicationId":"b2345678-gone"}]}""")
        val licenses = repository.getLicenses(listOf(AppItem(id = "a1", name = "One"))).getOrThrow()
        // A license whose application matches a known app takes that app's name. Otherwise it
        // shows App # and the first 8 characters of its id, so b2345678-gone gives App #b2345678.
        assertEquals(listOf("One", "App #b2345678"), licenses.map { it.applicationName })
    }

    @Test
    fun usersLoaderRetriesUnscopedAfterA500AndMergesAppAndLicenseDetails() = runBlocking {
        // The 500 answers the request scoped to a1. The loader then retries without the scope, and
        // the second answer serves that retry.
        answer(500)
        answer(200, """{"users":[{"id":"u1","username":"dave","applicationId":"a1","hwid":"H1"},{"id":"u2","username":"erin","applicationId":"a1"}]}""")
        val apps = listOf(AppItem(id = "a1", name = "One", version = "2.0"))
        // The license is redeemed by DAVE in capitals, yet it must match the user dave.
        val licenses = listOf(LicenseItem(licenseKey = "K1", redeemedUser = "DAVE", type = "lifetime", duration = "30 Days"))

        val (dave, erin) = UsersLoader(apps, repository, "a1", licenses).load().getOrThrow()

        // takeRequest returns the recorded requests in order: the first carried applicationId=a1,
        // and the retry carried none.
        assertEquals("a1", server.takeRequest().requestUrl!!.queryParameter("applicationId"))
        assertNull(server.takeRequest().requestUrl!!.queryParameter("applicationId"))
        // dave takes the app name and version from the apps, his license details from the matching
        // license, and Bound from his hwid. erin has neither a license nor an hwid.
        assertEquals(listOf("One", "2.0", "K1", "lifetime", "30 Days", "Bound"),
            listOf(dave.applicationName, dave.appVersion, dave.licenseKey, dave.licenseType, dave.licenseDuration, dave.hwidStatus))
        assertEquals(listOf(null, "Unbound"), listOf(erin.licenseKey, erin.hwidStatus))
    }

    @Test
    fun usersLoaderFailsOnAnErrorObjectInA200() = runBlocking {
        answer(200, """{"error":"app disabled"}""")
        val error = UsersLoader(listOf(AppItem(id = "a1")), repository, "a1", emptyList()).load().exceptionOrNull()!!
        // A 200 whose body is an error object still fails, formatted like other API errors with
        // status 200; only the first two lines are compared.
        assertEquals("Status: 200\nMessage: app disabled", error.message!!.lines().take(2).joinToString("\n"))
    }

    @Test
    fun a401ClearsTheStoredSessionAndA403MeansPremiumRequired() = runBlocking {
        sessions.saveSessionToken("token")
        answer(401)
        // A 401 must fail with UnauthorizedException and also remove the stored session token.
        assertTrue(repository.getApps().exceptionOrNull() is UnauthorizedException)
        assertFalse(sessions.hasSession())

        answer(403, """{"error":"limit"}""")
        // A 403 becomes PremiumRequiredException for user creation, for the users loader and for
        // the sessions list, with or without a body.
        assertTrue(repository.createUserResult(CreateUserRequest("a1", "dave", "pw")).exceptionOrNull() is PremiumRequiredException)
        answer(403)
        assertTrue(UsersLoader(listOf(AppItem(id = "a1")), repository, "a1", emptyList()).load().exceptionOrNull() is PremiumRequiredException)
        answer(403)
        val sessionsError = repository.getSessions().exceptionOrNull()!!
        assertTrue(sessionsError is PremiumRequiredException)
        // For sessions, the message ends in a sentence naming that feature.
        assertTrue(sessionsError.message!!.endsWith("Sessions monitoring requires an upgraded plan."))
    }

    @Test
    fun theSessionCookieIsStoredFromTheBackendSentLaterAndNotWipedByABlankOne() = runBlocking {
        // Uses the client's service directly, below the repository, to test cookie handling.
        val api = ApiClient(sessions).apiService
        server.enqueue(MockResponse().addHeader("Set-Cookie", "ax9_session=abc123; Path=/; HttpOnly").setBody("{}"))
        api.login(LoginRequest("ann", "pw"))
        // The value of the ax9_session cookie in a login answer is stored as the session token.
        assertEquals("abc123", sessions.getSessionToken())

        // An empty ax9_session with Max-Age=0 must not erase the stored token.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "ax9_session=; Path=/; Max-Age=0").setBody("{}"))
        api.getMe()
        assertEquals("abc123", sessions.getSessionToken())

        server.enqueue(MockResponse().setBody("[]"))
        api.getApps()
        // The first recorded request was the login. The next two, getMe and getApps, must each
        // send the stored token back as the cookie.
        server.takeRequest()
        assertEquals("ax9_session=abc123", server.takeRequest().getHeader("Cookie"))
        assertEquals("ax9_session=abc123", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun signInFailuresBecomeMessagesAndTheLoginBodyStandsInWhenTheProfileCallFails() = runBlocking {
        answer(401)
        // A 401 sign-in failure and a 5xx one get fixed messages. Any other status falls through
        // to the formatted API error with its generic reason.
        assertEquals("Invalid email/username or password.", repository.login("ann", "pw").exceptionOrNull()!!.message)
        answer(503)
        assertEquals("Server error. Please try again later.", repository.login("ann", "pw").exceptionOrNull()!!.message)
        answer(429, """{"error":"slow down"}""")
        assertEquals("Status: 429\nMessage: slow down\nReason: Backend returned HTTP 429.", repository.login("ann", "pw").exceptionOrNull()!!.message)

        answer(200, """{"user":{"username":"ann","plan":"Premium"}}""")
        // The login answer carries the user. When the profile call that follows fails with 500,
        // that user is still returned and cached, with the plan Premium shown as PREMIUM.
        answer(500)
        val user = repository.login("ann", "pw").getOrThrow()
        assertEquals("ann" to "PREMIUM", user.username to user.planDisplayName)
        assertEquals("ann", sessions.getCachedUser()!!.username)
    }

    @Test
    fun passwordResetHidesWhetherTheAccountExistsButReportsAMissingEndpointAndServerErrors() = runBlocking {
        val neutral = "If an account exists for this email,\na password reset link has been sent."
        answer(400, """{"error":"no such user"}""")
        // A 400 still returns the neutral message, so the answer does not reveal whether the
        // address has an account.
        assertEquals(neutral, repository.requestPasswordReset("x@example.com").getOrThrow())
        answer(404)
        // A 404 is reported as a failure to submit, not hidden behind the neutral message.
        assertTrue(repository.requestPasswordReset("x@example.com").exceptionOrNull()!!.message!!.startsWith("Unable to submit password reset"))
        answer(502, "oops")
        // A 502 with a plain body gives the generic server error, not the body text.
        assertEquals("Server error. Please try again later.", repository.requestPasswordReset("x@example.com").exceptionOrNull()!!.message)
    }
}
