/*
 * Signed-in screen that turns AppViewModel's uiState into navigation and content. The plan used
 * for locking comes from the current user, falling back to FREE. FeatureAccessControl decides, per
 * screen, whether the drawer marks it locked and what the locked-feature dialog says. Drawer
 * clicks hand the chosen screen to navigateTo, and the state's currentScreen then picks the
 * content: four screens have their own composables, and every other one gets the generic
 * ScreenPanel built from lists already in state. Dismissing a banner or the dialog goes back
 * through clearMessages or dismissLockedFeatureDialog.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PlanType
import com.example.ui.access.FeatureAccessControl
import com.example.ui.components.ErrorBanner
import com.example.ui.components.GlassCard
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceCard
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.StatusActive
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.Screen
import com.example.ui.viewmodel.UiState
import kotlinx.coroutines.launch

/**
 * Signed-in shell: a drawer listing every screen by category (locked ones marked), a top bar with
 * the current title and sign-out, and the current screen's content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainDashboardScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    val state by viewModel.uiState.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // With no user loaded yet, the plan counts as FREE, so the drawer label and lock badges follow
    // the free plan until a user arrives.
    val plan = state.currentUser?.planType ?: PlanType.FREE

    // The dialog is composed for as long as lockedFeatureScreen holds a screen. A tap outside and
    // the OK button both go through dismissLockedFeatureDialog, and the title and text come from
    // FeatureAccessControl for that screen.
    state.lockedFeatureScreen?.let { screen ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissLockedFeatureDialog() },
            title = { Text(FeatureAccessControl.getLockedTitle(screen), color = TextPrimary) },
            text = { Text(FeatureAccessControl.getLockedMessage(screen), color = TextSecondary) },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissLockedFeatureDialog() }) {
                    Text("OK", color = CyanPrimary)
                }
            },
            containerColor = DarkSurfaceCard
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        modifier = modifier,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = DarkSurface) {
                // The drawer column scrolls because the user header plus every screen grouped by
                // category can be taller than the display.
                Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                    // When no user is loaded, the header shows "Developer" in place of a username.
                    Text(
                        text = state.currentUser?.username ?: "Developer",
                        color = TextPrimary,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Text("${plan.displayName} plan", color = CyanPrimary, style = MaterialTheme.typography.labelSmall)
                    // Enum order lists every Main screen before the Premium ones.
                    Screen.entries.groupBy { it.category }.forEach { (category, screens) ->
                        Text(
                            text = category.uppercase(),
                            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                            color = TextMuted,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        // Within each category the screens also keep enum order, since groupBy
                        // keeps each group's elements in input order.
                        screens.forEach { screen ->
                            val locked = FeatureAccessControl.isFeatureLocked(screen, plan)
                            // Locked items stay clickable: the click launches closeDrawerEffect
                            // and calls navigateTo like any other item, and here only the lock
                            // badge and muted text set them apart. The test tag follows the enum
                            // name, for example nav_LICENSES.
                            NavigationDrawerItem(
                                label = { Text(screen.title) },
                                selected = screen == state.currentScreen,
                                onClick = {
                                    scope.launch { closeDrawerEffect(drawerState) }
                                    viewModel.navigateTo(screen)
                                },
                                modifier = Modifier.testTag("nav_${screen.name}"),
                                badge = if (locked) {
                                    { Icon(Icons.Default.Lock, contentDescription = "Locked", tint = StatusWarning) }
                                } else {
                                    // A null badge leaves the badge slot empty for unlocked items.
                                    null
                                },
                                colors = NavigationDrawerItemDefaults.colors(
                                    selectedContainerColor = DarkSurfaceElevated,
                                    unselectedContainerColor = DarkSurface,
                                    selectedTextColor = CyanPrimary,
                                    unselectedTextColor = if (locked) TextMuted else TextPrimary
                                )
                            )
                        }
                    }
                }
            }
        }
    ) {
        // The Scaffold's inner padding is applied to the content Column, so nothing is drawn under
        // the top bar.
        Scaffold(
            containerColor = DarkBg,
            topBar = {
                TopAppBar(
                    title = { Text(state.currentScreen.title, color = TextPrimary) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openDrawerEffect(drawerState) } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Open menu", tint = CyanPrimary)
                        }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.logout() }) {
                            // Sign out calls logout straight away, with no confirmation step.
                            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out", tint = TextSecondary)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = DarkSurface)
                )
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Shown above every screen, since the screens with their own layout have no place
                // for a failed load or a refused create.
                state.dataErrorMessage?.let {
                    // The banner is padded on the sides and top so it sits in line with the 16dp
                    // content padding of the panel below it.
                    Box(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)) {
                        ErrorBanner(message = it, onDismiss = { viewModel.clearMessages() })
                    }
                }
                // APPLICATIONS and MY_APPS share one composable; every screen not listed here
                // falls through to ScreenPanel, which reads the lists already in state.
                when (state.currentScreen) {
                    Screen.APPLICATIONS, Screen.MY_APPS -> ApplicationsScreen(viewModel = viewModel)
                    Screen.SDK -> SdkScreen(viewModel = viewModel)
                    Screen.SUBSCRIPTION -> SubscriptionScreen(viewModel = viewModel)
                    else -> ScreenPanel(state = state, plan = plan)
                }
            }
        }
    }
}

/**
 * The plain panel of every other screen: its title, the premium and success banners, and one row
 * per item the state holds for it.
 */
@Composable
private fun ScreenPanel(state: UiState, plan: PlanType) {
    // Each screen maps to plain text rows. DASHBOARD gives a plan row and three counts: for
    // example, 2 apps, 5 licenses and no users give "Applications: 2", "Licenses: 5" and "Users:
    // 0". Screens with no case here get no rows and show only the title and any messages.
    val rows: List<String> = when (state.currentScreen) {
        Screen.DASHBOARD -> listOf(
            "Plan: ${plan.displayName}",
            "Applications: ${state.apps.size}",
            "Licenses: ${state.licenses.size}",
            "Users: ${state.users.size}"
        )
        // Null fields print as "-", so a license with no application name and status "active"
        // reads as its display key followed by " · - · active".
        Screen.LICENSES -> state.licenses.map {
            "${it.displayKey} · ${it.applicationName ?: "-"} · ${it.status ?: "-"}"
        }
        Screen.USERS -> state.users.map {
            "${it.username} · ${it.email ?: "-"} · ${it.status} · HWID ${it.hwidStatus ?: "-"}"
        }
        // A session row uses id and falls back to sessionid when id is null.
        Screen.SESSIONS -> state.sessions.map { "${it.id ?: it.sessionid} · ${it.ip ?: "-"} · ${it.device ?: "-"}" }
        // A file with no size is shown as 0 bytes.
        Screen.FILES -> state.files.map { "${it.name} · ${it.size ?: 0} bytes" }
        Screen.VARIABLES -> state.variables.map { "${it.key} = ${it.value}" }
        else -> emptyList()
    }
    // Items appear in a fixed order: title, premium message, success message, then the rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(
                text = state.currentScreen.title,
                color = TextPrimary,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        }
        // The premium message gets an amber-bordered card and the success message a green one;
        // each item exists only while its message is non-null.
        state.premiumMessage?.let {
            item {
                GlassCard(modifier = Modifier.fillMaxWidth(), borderColor = StatusWarning) {
                    Text(it, color = StatusWarning, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        state.successMessage?.let {
            item {
                GlassCard(modifier = Modifier.fillMaxWidth(), borderColor = StatusActive) {
                    Text(it, color = StatusActive, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Every row uses the same plain card, so the row text is the only thing that tells the
        // screens apart.
        items(rows) { row ->
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(row, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
