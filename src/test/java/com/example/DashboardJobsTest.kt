/*
 * Drives the signed-in dashboard through its drawer, its screen gating, the applications list, the
 * SDK snippets and the subscription screen. The StandIn rule gives each test a backend whose
 * accounts are made with signUp and whose plans are changed with setPlan. launchSignedIn stores
 * the account's token before MainActivity starts, so the app opens on the dashboard. Steps read
 * the app both through the screen, by texts, tags and content descriptions, and through the
 * activity's AppViewModel state. waitFor runs the main looper until the expected state appears.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.ui.access.FeatureAccessControl
import com.example.ui.viewmodel.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 to 9: the drawer and its gating, applications, SDK snippets, subscription. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    /**
     * JUnit builds a new test class for each test method, so each test gets its own instance of
     * the backend rule. Tests reach it only through signUp, call, setPlan and stop.
     */
    @get:Rule
    val backend = StandIn()

    /**
     * An empty compose rule launches no activity of its own. Each test starts MainActivity through
     * ActivityScenario, and this rule then finds that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun drawerListsEveryScreenMainFirstNavigatesAndShowsTheLockedDialogForPremiumScreens() {
        // use closes the scenario when the block ends, so the activity is torn down even when an
        // assertion inside fails.
        launchSignedIn(compose, backend.signUp("ann")).use { app ->
            compose.onNodeWithContentDescription("Open menu").performClick()
            // Collects the test tag of every node whose tag starts with nav_, in semantics-tree
            // order.
            val drawerTags = compose.onAllNodes(SemanticsMatcher("drawer item") {
                it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("nav_") == true
            }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }
            // sortedBy is stable and false sorts before true, so screens of category Main come
            // first and each group keeps its enum order. For example, entries A(Main), B(Other),
            // C(Main) give nav_A, nav_C, nav_B. The drawer must list exactly this, with no screen
            // missing or repeated.
            assertEquals(Screen.entries.sortedBy { it.category != "Main" }.map { "nav_${it.name}" }, drawerTags)

            // The drawer is still open from the click above, so this picks LICENSES directly;
            // openScreen would click Open menu a second time.
            compose.onNodeWithTag("nav_LICENSES").performScrollTo().performClick()
            // Navigation is checked on the view model's state rather than on text on the screen.
            compose.waitFor { app.viewModel().uiState.value.currentScreen == Screen.LICENSES }

            // FILES is a premium screen and a new sign-up is on the free plan, so picking it shows
            // the locked dialog instead of navigating.
            compose.openScreen(Screen.FILES)
            // Title and message are taken from FeatureAccessControl, so the test follows any
            // change of wording there.
            compose.onNodeWithText(FeatureAccessControl.getLockedTitle(Screen.FILES)).assertExists()
            compose.onNodeWithText(FeatureAccessControl.getLockedMessage(Screen.FILES)).assertExists()
            // Dismissing with OK must close the dialog and leave the current screen at LICENSES,
            // the last screen that actually opened.
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText(FeatureAccessControl.getLockedTitle(Screen.FILES)).assertDoesNotExist()
            assertEquals(Screen.LICENSES, app.viewModel().uiState.value.currentScreen)
        }
    }

    @Test
    fun applicationsAreListedSearchedAndCreatedUpToTheFreePlanLimit() {
        val token = backend.signUp("ann")
        // call returns a pair of status and parsed JSON body. The owner id is read from the
        // profile answer so that the list can be searched by it later.
        val ownerId = backend.call("GET", "api/auth/me", token = token).second.getJSONObject("user").getString("ownerId")
        launchSignedIn(compose, token).use { app ->
            compose.openScreen(Screen.APPLICATIONS)
            // The empty-list text proves that the screen's first load has come back.
            compose.waitForText("No Applications Found")
            // Without this wait, a load started at launch or by opening the screen could finish
            // after the create and put its older, empty list back.
            compose.waitForLoadsToEnd(app.viewModel())
            // onAllNodesWithText tolerates several nodes with this text while the list is empty.
            // The later click, made with one app listed, uses onNodeWithText, which requires
            // exactly one.
            compose.onAllNodesWithText("+ Create Application")[0].performClick()
            compose.onNodeWithTag("create_app_name_input").performTextInput("Alpha Tool")
            compose.onNodeWithTag("confirm_create_app_button").performClick()
            compose.waitForText("Application 'Alpha Tool' created successfully")
            // No version was typed, yet the new card must show Version 1.0.
            compose.waitFor { compose.onAllNodesWithText("Version 1.0").fetchSemanticsNodes().isNotEmpty() }

            // The only node with a set-text action is taken as the search field; onNode fails if
            // there are none or several.
            val search = compose.onNode(hasSetTextAction())
            search.performTextInput("no such app")
            // A query that matches nothing must show the no-match text, which differs from the
            // no-applications state.
            compose.waitForText("No matching applications")
            search.performTextClearance()
            // Searching by owner id rather than name must still find the app's card.
            search.performTextInput(ownerId)
            compose.onNodeWithTag("app_card_Alpha Tool").assertExists()
            search.performTextClearance()

            compose.onNodeWithText("+ Create Application").performClick()
            compose.onNodeWithTag("create_app_name_input").performTextInput("Beta Tool")
            compose.onNodeWithTag("confirm_create_app_button").performClick()
            // A second create on the free plan must be refused with the one-application limit
            // message.
            compose.waitForText("Free plan allows 1 application. Upgrade to create more.")
        }
    }

    @Test
    fun sdkSnippetCarriesTheSelectedAppAndTheCopyButtonCopiesIt() {
        val token = backend.signUp("ann")
        // The app is made on the backend before launch with version 2.5, so the snippets can be
        // checked for both name and version.
        backend.call("POST", "api/dashboard/apps", JSONObject(mapOf("name" to "Alpha", "version" to "2.5")), token)
        val ownerId = backend.call("GET", "api/auth/me", token = token).second.getJSONObject("user").getString("ownerId")
        launchSignedIn(compose, token).use { app ->
            compose.waitFor { app.viewModel().uiState.value.selectedApp != null }
            compose.openScreen(Screen.SDK)
            // The first snippet must carry the app name, the owner id, a fixed bullet string and
            // the version, in that order.
            compose.onNodeWithText("NovaGuard::Client client(\"Alpha\", \"$ownerId\", \"••••••••\", \"2.5\");", substring = true)
                .assertExists()

            compose.onNodeWithText("Python").performClick()
            val pythonSnippet = "name=\"Alpha\", ownerid=\"$ownerId\", version=\"2.5\""
            compose.onNodeWithText(pythonSnippet, substring = true).assertExists()
            // The copy control has no text of its own. It is found as the clickable sibling of the
            // Python Implementation heading, and filterToOne fails unless exactly one matches.
            compose.onNodeWithText("Python Implementation").onSiblings().filterToOne(hasClickAction()).performClick()
            // The clipboard must hold the Python snippet, not the one shown before the tab switch.
            assertEquals(true, clipboardText().contains(pythonSnippet))
        }
    }

    @Test
    fun subscriptionShowsTheBackendPlanSwitchesPricesOpensTheWebsiteAndCopiesTheUpiId() {
        launchSignedIn(compose, backend.signUp("ann")).use { app ->
            compose.openScreen(Screen.SUBSCRIPTION)
            compose.onNodeWithText("₹500").assertExists()
            // Choosing yearly must replace the monthly price rather than add to it.
            compose.onNodeWithText("Yearly (Save)").performClick()
            compose.onNodeWithText("₹1500").assertExists()
            compose.onNodeWithText("₹500").assertDoesNotExist()

            // Several Upgrade on Website nodes may exist; the first is scrolled into view and
            // clicked.
            compose.onAllNodesWithText("Upgrade on Website")[0].performScrollTo().performClick()
            // Robolectric records started activities on the activity's shadow instead of opening
            // them. The next one must be a view intent for the website address.
            app.onActivity {
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("https://auth.example/", intent.dataString)
            }
            compose.onNodeWithText("Copy").performScrollTo().performClick()
            // Copy must put exactly the UPI id on the clipboard.
            assertEquals("example-payee@upi", clipboardText())

            // Loads still running from launch or from opening the screen must end first. Otherwise
            // one could finish after the plan change and show the old plan again.
            compose.waitForLoadsToEnd(app.viewModel())
            // The plan changes only on the backend. The screen must show the Premium button text
            // only after Refresh fetches the new plan.
            backend.setPlan("ann", "Premium")
            compose.onNodeWithText("Refresh").performScrollTo().performClick()
            compose.waitForText("Extend on Website")

            // With the backend stopped, the next refresh fails, and that failure must be reported
            // on the screen.
            backend.stop()
            compose.onNodeWithText("Refresh").performScrollTo().performClick()
            compose.waitForText("Unable to refresh subscription")
        }
    }
}
