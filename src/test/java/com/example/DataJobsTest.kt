/*
 * Checks the licenses, users and premium screens, plus the connectivity check, against data the
 * backend already holds and against calls made straight on the activity's AppViewModel. Each test
 * seeds its account through backend.call before launchSignedIn and waits for the view model's apps
 * to load. It then acts through view model methods and waits for the status message and the row
 * text they produce. Some tests query the backend again after the activity closes, to confirm that
 * a change reached it and not only the screen.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.data.repository.BackendConnectivity
import com.example.ui.viewmodel.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 10 to 13: licenses, users, premium data, the backend check. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    @get:Rule
    val backend = StandIn()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Returns the id from the app object in the create answer; that id links the licenses and
     * users made later to this app.
     */
    private fun createApp(token: String, name: String): String =
        backend.call("POST", "api/dashboard/apps", JSONObject(mapOf("name" to name)), token).second
            .getJSONObject("app").getString("id")

    /**
     * hwid may be null, for a user made with no hardware id.
     */
    private fun createUser(token: String, appId: String, username: String, hwid: String?) {
        val user = JSONObject(mapOf("applicationId" to appId, "username" to username, "password" to "pw", "hwid" to hwid))
        backend.call("POST", "api/dashboard/users", user, token)
    }

    @Test
    fun licensesAreListedWithTheirAppNamesAndCreateReturnsTheNewKey() {
        val token = backend.signUp("ann")
        val appId = createApp(token, "Alpha")
        // A 7-day license exists before launch, so the list already holds one when the screen
        // opens.
        backend.call("POST", "api/dashboard/licenses", JSONObject(mapOf("applicationId" to appId, "durationDays" to 7)), token)
        launchSignedIn(compose, token).use { app ->
            val viewModel = app.viewModel()
            // Licenses get their app names by matching against the loaded apps, so the apps must
            // be in state first. All loads must also end before the names are read.
            compose.waitFor { viewModel.uiState.value.apps.isNotEmpty() }
            compose.waitForLoadsToEnd(viewModel)
            assertEquals(listOf("Alpha"), viewModel.uiState.value.licenses.map { it.applicationName })
            compose.openScreen(Screen.LICENSES)
            // Rows read key · app · status; the leading space and dot match a row with any key.
            compose.waitForText(" · Alpha · Active")

            // The license is created for 30 days by calling the view model directly, not through
            // the dialog.
            viewModel.createLicense(appId, 30)
            // The new key is read from state once it is set. It must then appear both in the
            // success message and as a list row.
            compose.waitFor { viewModel.uiState.value.lastGeneratedLicenseKey != null }
            val key = viewModel.uiState.value.lastGeneratedLicenseKey!!
            compose.waitForText("License created: $key")
            compose.waitForText("$key · Alpha · Active")
        }
        // After the activity closes, the backend itself must hold two licenses: the seeded one and
        // the new one.
        assertEquals(2, backend.call("GET", "api/dashboard/licenses", token = token).second.getJSONArray("licenses").length())
    }

    @Test
    fun usersAreCreatedEditedAndDeletedOnTheBackend() {
        val token = backend.signUp("ann")
        val appId = createApp(token, "Alpha")
        launchSignedIn(compose, token).use { app ->
            val viewModel = app.viewModel()
            compose.waitFor { viewModel.uiState.value.apps.isNotEmpty() }
            compose.openScreen(Screen.USERS)
            // Opening USERS starts a users load. It must end before createUser, or it could
            // replace the list with its older, empty result.
            compose.waitForLoadsToEnd(viewModel)
            viewModel.createUser("carol", "carols-password", "carol@example.com", appId)
            compose.waitForText("User 'carol' created successfully")
            compose.waitForText("carol · carol@example.com · Active")

            // single() fails unless exactly one user is listed. Only the email is changed, and
            // null is passed as the third argument.
            viewModel.editUser(viewModel.uiState.value.users.single(), "carol@new.example", null)
            compose.waitForText("User 'carol' updated on backend")
            compose.waitForText("carol · carol@new.example · Active")

            viewModel.deleteUser(viewModel.uiState.value.users.single())
            compose.waitForText("User 'carol' deleted on backend")
            compose.waitFor { viewModel.uiState.value.users.isEmpty() }
        }
        // The delete must have reached the backend, which now lists no users.
        assertEquals(0, backend.call("GET", "api/dashboard/users", token = token).second.getJSONArray("users").length())
    }

    @Test
    fun usersAreFilteredByAppBannedUnbannedAndTheirHwidResetOrUnbound() {
        val token = backend.signUp("ann")
        // Raised to Premium before the apps are made, because the free plan allows only one
        // application and this test needs two.
        backend.setPlan("ann", "Premium")
        val alpha = createApp(token, "Alpha")
        val beta = createApp(token, "Beta")
        createUser(token, alpha, "dave", "HW-1")
        createUser(token, alpha, "erin", "HW-2")
        createUser(token, beta, "frank", null)
        launchSignedIn(compose, token).use { app ->
            val viewModel = app.viewModel()
            // Both apps must be in state before the filter can be set to either of them.
            compose.waitFor { viewModel.uiState.value.apps.size == 2 }
            compose.openScreen(Screen.USERS)
            compose.waitForLoadsToEnd(viewModel)
            viewModel.setUserAppFilter(beta)
            // Each filter must list only that app's users; with Alpha they must come in the order
            // dave, erin.
            compose.waitFor { viewModel.uiState.value.users.map { it.username } == listOf("frank") }
            viewModel.setUserAppFilter(alpha)
            compose.waitFor { viewModel.uiState.value.users.map { it.username } == listOf("dave", "erin") }
            // Destructures in list order, which the wait above has just fixed as dave, then erin.
            val (dave, erin) = viewModel.uiState.value.users

            // Each action must show its backend message, then the row's new state. These users
            // were made without an email, so the row shows - in that place.
            viewModel.banUser(dave)
            compose.waitForText("User 'dave' has been banned on backend")
            compose.waitForText("dave · - · Banned · HWID Bound")
            viewModel.unbanUser(dave)
            compose.waitForText("User 'dave' has been unbanned on backend")
            compose.waitForText("dave · - · Active · HWID Bound")
            // Both resetting the HWID and unbinding it leave the row HWID Unbound. Dave's HWID is
            // reset, and erin's, still bound, is unbound.
            viewModel.resetHwid(dave)
            compose.waitForText("HWID has been reset for 'dave' on backend")
            compose.waitForText("dave · - · Active · HWID Unbound")
            viewModel.unbindHwid(erin)
            compose.waitForText("HWID unbound for 'erin' on backend")
            compose.waitForText("erin · - · Active · HWID Unbound")
        }
    }

    @Test
    fun premiumListsComeFromTheBackendAndItsRefusalIsShown() {
        val token = backend.signUp("ann")
        backend.setPlan("ann", "Premium")
        launchSignedIn(compose, token).use { app ->
            compose.waitForText("Plan: PREMIUM")
            compose.openScreen(Screen.SESSIONS)
            compose.waitForText(" · 127.0.0.1 · ")

            compose.waitForLoadsToEnd(app.viewModel())
            // The plan is lowered only on the backend, so the app's plan is still Premium. FILES
            // therefore opens, and the backend's refusal must reach the screen.
            backend.setPlan("ann", "Free")
            compose.openScreen(Screen.FILES)
            compose.waitForText("Protected File Distribution requires a premium plan.")
        }
    }

    @Test
    fun backendCheckReportsTheResultOfARealRequest() {
        // No session is stored here. The check makes a real request, the host cannot be resolved,
        // and the result must be a DnsFailure naming that host.
        launchApp().use { app ->
            var result: BackendConnectivity? = null
            app.viewModel().testBackendConnectivity { result = it }
            compose.waitFor { result != null }
            assertEquals("panel.keygate.example", (result as BackendConnectivity.DnsFailure).host)
        }
    }
}
