/*
 * Drives the signed-out screens of a freshly launched app: sign-in, registration, password reset
 * and network diagnostics. Each test types into fields found by test tag, presses the visible
 * buttons and waits for the message the app shows. A Plan: FREE label marks a completed sign-in.
 * Accounts come from the backend rule's signUp with StandIn.PASSWORD, and a new registration is
 * confirmed afterwards with a direct login call.
 */
package com.example

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 5: sign in, register, reset password, network diagnostics. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @get:Rule
    val backend = StandIn()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signInNeedsBothFieldsShowsTheErrorBannerThenSignsInFromTheKeyboard() {
        backend.signUp("ann")
        launchApp().use {
            compose.onNodeWithTag("email_input").performTextInput("ann")
            // With only the identifier typed the button stays disabled, so both fields are
            // required.
            compose.onNodeWithText("Sign In to Dashboard").assertIsNotEnabled()
            compose.onNodeWithTag("password_input").performTextInput("wrong-password")
            compose.onNodeWithText("Sign In to Dashboard").performScrollTo().performClick()
            // A wrong password must keep the user on the form and show the error banner.
            compose.waitForText("Invalid email/username or password.")

            // performTextInput appends to the field, so it is cleared before the right password is
            // typed.
            compose.onNodeWithTag("password_input").performTextClearance()
            compose.onNodeWithTag("password_input").performTextInput(StandIn.PASSWORD)
            // The keyboard action on the password field must submit the form without the button.
            compose.onNodeWithTag("password_input").performImeAction()
            compose.waitForText("Plan: FREE")
        }
    }

    @Test
    fun registerShowsTheBackendMessageForATakenNameThenSignsInWithTheEmail() {
        backend.signUp("ann")
        launchApp().use {
            compose.onNodeWithTag("tab_register").performClick()
            // The name ann is already taken by the signUp above, so the first attempt must show
            // the backend's taken message.
            compose.onNodeWithTag("register_username_input").performTextInput("ann")
            compose.onNodeWithTag("email_input").performTextInput("bob@example.com")
            compose.onNodeWithTag("password_input").performTextInput("bobs-password")
            compose.onNodeWithText("Create Account").performScrollTo().performClick()
            compose.waitForText("Username is already taken")

            // Only the username is replaced; the email and password typed earlier stay in their
            // fields.
            compose.onNodeWithTag("register_username_input").performTextClearance()
            compose.onNodeWithTag("register_username_input").performTextInput("bob")
            compose.onNodeWithText("Create Account").performScrollTo().performClick()
            compose.waitForText("Plan: FREE")
        }
        val login = JSONObject(mapOf("email" to "bob@example.com", "password" to "bobs-password"))
        // After the activity closes, the new account must sign in on the backend by its email and
        // get HTTP 200.
        assertEquals(200, backend.call("POST", "api/auth/login", login).first)
    }

    @Test
    fun forgotPasswordShowsTheResetMessageAndBackReturnsToLogin() {
        launchApp().use {
            compose.onNodeWithText("Forgot Password?").performScrollTo().performClick()
            compose.onNodeWithTag("reset_email_input").performTextInput("ann@example.com")
            compose.onNodeWithText("Send Reset Link").performClick()
            // Only the tail of the reset message is matched. waitForText matches substrings, and
            // the full message spans two lines.
            compose.waitForText("a password reset link has been sent.")

            compose.onNodeWithText("Back to Sign In").performClick()
            compose.waitForText("Sign In to Dashboard")
        }
    }

    @Test
    fun diagnoseShowsTheDnsAndHttpsResultsCopiesTheLogAndCloses() {
        launchApp().use {
            compose.onNodeWithText("Diagnose").performClick()
            // The test waits for Copy Log before checking the DNS and HTTPS result headings.
            compose.waitForText("Copy Log")
            compose.onNodeWithText("DNS Test (InetAddress.getByName):").assertExists()
            compose.onNodeWithText("HTTPS Connection Test:").assertExists()

            compose.onNodeWithText("Copy Log").performClick()
            val log = clipboardText()
            // The log itself is the failure message, so a failing run prints what was copied.
            assertTrue(log, log.contains("Target Host: auth.sample-host.example") && log.contains("DNS Resolution:"))

            compose.onNodeWithText("Close").performClick()
            // Lets the dialog's removal settle before checking that Copy Log is gone.
            compose.waitForIdle()
            compose.onNodeWithText("Copy Log").assertDoesNotExist()
        }
    }
}
