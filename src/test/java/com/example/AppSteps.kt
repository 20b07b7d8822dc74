package com.example

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.session.SessionManager
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.Screen
import kotlinx.coroutines.Job
import org.robolectric.shadows.ShadowLooper

/** Shared steps of the app's tests: start it as Android does, wait for what a person would see. */

fun launchApp(): ActivityScenario<MainActivity> {
    // Lifecycle keeps the first Application it meets in a static factory; a device has one per
    // process, but Robolectric makes one per test, so a later test would get the view model
    // built on an earlier test's Application (and its stored session).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
    // The reset above has to run first, because the activity builds its view model through that
    // factory as soon as it starts.
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Starts the app with a stored session of the given token, as after an earlier sign-in. */
fun launchSignedIn(compose: ComposeTestRule, token: String): ActivityScenario<MainActivity> {
    // The token is stored before the launch, so the view model starts with a session already
    // there.
    SessionManager(ApplicationProvider.getApplicationContext()).saveSessionToken(token)
    // This returns only once the dashboard's menu button is shown, so callers can open the drawer
    // at once.
    return launchApp().also { compose.waitForDescription("Open menu") }
}

fun clipboardText(): String {
    val clipboard = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // This throws if nothing has been copied yet. Only the first item of the clip is read.
    return clipboard.primaryClip!!.getItemAt(0).text.toString()
}

/** The view model MainActivity holds. */
fun ActivityScenario<MainActivity>.viewModel(): AppViewModel {
    lateinit var viewModel: AppViewModel
    // onActivity runs the block before it returns, so the lateinit is set by the next line. A
    // provider on the same activity returns the instance the activity already holds.
    onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
    return viewModel
}

/** Waits up to 10 s, running the main looper, where the view model's coroutines resume. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Tasks posted to the main looper run first, then Compose settles, and only then is the
        // condition checked. A failure throws IllegalStateException after about 10 s of wall time.
        ShadowLooper.idleMainLooper()
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within 10 s" }
        Thread.sleep(20)
    }
}

/**
 * Waits until the view model has no coroutine left running, so that a call made next is not
 * overtaken by an older load of the same list or plan (a screen's own, or the start's).
 */
fun ComposeTestRule.waitForLoadsToEnd(viewModel: AppViewModel) =
    waitFor { viewModel.viewModelScope.coroutineContext[Job]!!.children.none { it.isActive } }

/**
 * A substring match, so a line that embeds the text also counts.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitFor { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(description: String) =
    waitFor { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Picks a screen from the dashboard's drawer. */
fun ComposeTestRule.openScreen(screen: Screen) {
    onNodeWithContentDescription("Open menu").performClick()
    // Tags are "nav_" plus the enum name, for example "nav_FILES". A scroll comes first because
    // the drawer may not show every entry at once.
    onNodeWithTag("nav_${screen.name}").performScrollTo().performClick()
    // Waits so the chosen screen, or its locked dialog, is composed before the next step.
    waitForIdle()
}
