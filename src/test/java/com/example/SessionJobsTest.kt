/*
 * Drives the app under Robolectric against the stub backend that the StandIn rule starts, and
 * checks which screen appears at launch, after sign-in, after sign-out and after a 401. Each test
 * seeds state on the backend or in SessionManager storage, then launches the app inside use blocks
 * so that each instance is closed before the next launch. It then asserts on Compose nodes, stored
 * session state or backend responses. SessionManager is rebuilt from the application context for
 * every check, so it reads back whatever the app stored.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.User
import com.example.data.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 14 and 15: opening the app, signing out, and the session kept across restarts. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val backend = StandIn()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun opensOnLoginWithoutSessionAndWhenTheBackendRefusesIt() {
        launchApp().use {
            compose.onNodeWithText("Sign In to Dashboard").performScrollTo().assertIsDisplayed()
        }
        // The stub never issued this token, so the launch check should be refused and the stored
        // session cleared, which the next launch waits for.
        SessionManager(context).saveSessionToken("expired-token")
        launchApp().use {
            compose.waitFor { !SessionManager(context).hasSession() }
            compose.onNodeWithText("Sign In to Dashboard").assertExists()
            // The menu button exists only on the dashboard, so its absence shows the login screen
            // was not skipped.
            compose.onNodeWithContentDescription("Open menu").assertDoesNotExist()
        }
    }

    @Test
    fun sessionCookieFromSignInIsStoredAndOpensTheDashboardAfterRestart() {
        backend.signUp("ann")
        launchApp().use {
            compose.onNodeWithTag("email_input").performTextInput("ann")
            compose.onNodeWithTag("password_input").performTextInput(StandIn.PASSWORD)
            compose.onNodeWithText("Sign In to Dashboard").performScrollTo().performClick()
            compose.waitForDescription("Open menu")
        }
        // The token here is the one the app stored after sign-in, and the 200 proves it is a live
        // backend session.
        val token = SessionManager(context).getSessionToken()!!
        assertEquals(200, backend.call("GET", "api/auth/me", token = token).first)
        launchApp().use {
            compose.waitForDescription("Open menu")
            // A new account is expected to show its plan uppercased as FREE.
            compose.waitForText("Plan: FREE")
        }
    }

    @Test
    fun signOutEndsTheBackendSessionAndShowsLogin() {
        val token = backend.signUp("ann")
        launchSignedIn(compose, token).use {
            compose.onNodeWithContentDescription("Sign out").performClick()
            compose.waitForText("Sign In to Dashboard")
        }
        assertFalse(SessionManager(context).hasSession())
        // A 401 here shows sign-out ended the session on the backend, not only locally.
        assertEquals(401, backend.call("GET", "api/auth/me", token = token).first)
    }

    @Test
    fun cachedUserStaysSignedInWhileTheBackendIsUnreachable() {
        SessionManager(context).apply {
            saveSessionToken("token")
            saveUser(User(username = "ann", plan = "Premium"))
        }
        // With the backend stopped, only the cached token and user can open the dashboard, and
        // "Premium" should render as PREMIUM.
        backend.stop()
        launchApp().use {
            compose.waitForDescription("Open menu")
            compose.waitForText("Plan: PREMIUM")
        }
    }

    @Test
    fun a401WhileSignedInSignsOutWithAMessage() {
        val token = backend.signUp("ann")
        launchSignedIn(compose, token).use { app ->
            backend.call("POST", "api/auth/logout", token = token)
            // Logging out directly on the backend invalidates the app's token, so this load meets
            // a 401.
            app.viewModel().loadLicenses()
            compose.waitForText("Session expired. Please sign in again.")
            compose.onNodeWithText("Sign In to Dashboard").assertExists()
        }
    }
}
