/*
 * Renders the applications screen. It reads the view model's UI state, filters the apps locally by
 * the search query, and then shows a loading view, an empty state or a scrolling list of cards.
 * Search edits, message dismissal and app creation go back to the view model. Whether the create
 * dialog is open is kept as local screen state. The dialog keeps its own text field state and
 * passes only a trimmed, non-blank name back through its callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppItem
import com.example.ui.components.EmptyStateView
import com.example.ui.components.LoadingView
import com.example.ui.components.SearchBar
import com.example.ui.components.SectionHeader
import com.example.ui.components.StatusBadge
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurfaceCard
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.AppViewModel

/**
 * Stateless toward the data: every change goes through the view model, and the screen recomposes
 * from the state it collects.
 */
@Composable
fun ApplicationsScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    // Collecting the flow as state makes each new UI state trigger a recomposition, so the search,
    // banner and list below always reflect the latest emission.
    val uiState by viewModel.uiState.collectAsState()
    val allApps = uiState.apps
    val searchQuery = uiState.searchQuery

    // Only this screen knows the dialog is open, so the flag is lost if the screen leaves
    // composition.
    var showCreateDialog by remember { mutableStateOf(false) }

    // Keyed on both the app list and the query, so filtering reruns only when one of them changes,
    // not on every recomposition such as when the banner toggles.
    val filteredApps = remember(allApps, searchQuery) {
        if (searchQuery.isBlank()) {
            allApps
        } else {
            // The query is lowercased and trimmed, and each field is lowercased, so matching
            // ignores case and surrounding spaces: " LAB " becomes "lab" and matches a name like
            // "Lab Tool".
            val query = searchQuery.lowercase().trim()
            // An app is kept if its name, id or owner id contains the query. A null field yields
            // null, and "== true" turns that into false, so null fields never match.
            allApps.filter { app ->
                app.name?.lowercase()?.contains(query) == true ||
                app.id?.lowercase()?.contains(query) == true ||
                app.ownerId?.lowercase()?.contains(query) == true
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Success message
        if (uiState.successMessage != null) {
            // The banner shows only while the state holds a success message and disappears once
            // the view model clears it.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                shape = RoundedCornerShape(10.dp),
                color = CyanPrimary.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, CyanPrimary)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(20.dp), tint = CyanPrimary)
                    Spacer(modifier = Modifier.width(8.dp))
                    // The elvis gives Text a non-null String, since the null check above does not
                    // smart-cast a property read through a delegated state value.
                    Text(
                        text = uiState.successMessage ?: "",
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                        color = TextPrimary,
                        modifier = Modifier.weight(1f)
                    )
                    // Dismissing asks the view model to clear its messages rather than hiding the
                    // banner locally, so the banner stays in sync with the state.
                    IconButton(onClick = { viewModel.clearMessages() }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Close, null, modifier = Modifier.size(14.dp))
                    }
                }
            }
        }

        // Search query box bar
        SearchBar(
            value = searchQuery,
            onValueChange = { viewModel.setSearchQuery(it) },
            placeholder = "Search applications by name or ID..."
        )

        Spacer(modifier = Modifier.height(14.dp))

        // The subtitle counts the filtered apps, so with an active search it shows the number of
        // matches, not the total.
        SectionHeader(
            title = "Applications",
            subtitle = "${filteredApps.size} registered in production database",
            actionText = "+ Create Application",
            actionIcon = Icons.Default.Add,
            onActionClick = { showCreateDialog = true }
        )

        Spacer(modifier = Modifier.height(8.dp))

        when {
            // The loader appears only when nothing is loaded yet; a refresh while apps are already
            // present keeps the current list on screen.
            uiState.isLoadingData && allApps.isEmpty() -> {
                LoadingView(message = "Loading real applications from /api/dashboard/apps...")
            }
            // A whitespace-only query is blank, so it does not filter, but it is not empty. If
            // there are no apps at all, the empty state therefore uses the "no matching" wording
            // and offers Clear Search.
            filteredApps.isEmpty() -> {
                EmptyStateView(
                    icon = Icons.Default.Apps,
                    title = if (searchQuery.isEmpty()) "No Applications Found" else "No matching applications",
                    subtitle = if (searchQuery.isEmpty()) "Your vantorix account currently has no applications registered." 
                              else "No application found matching '$searchQuery'",
                    actionText = if (searchQuery.isEmpty()) "+ Create Application" else "Clear Search",
                    onActionClick = {
                        if (uiState.searchQuery.isEmpty()) {
                            // With no search active, the empty-state action opens the same create
                            // dialog as the header action.
                            showCreateDialog = true
                        } else {
                            // Clearing goes through the view model, so the search bar text and the
                            // filter both reset from the next state.
                            viewModel.setSearchQuery("")
                        }
                    }
                )
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each card gets a no-op click handler here, so tapping a card currently
                    // triggers nothing.
                    items(filteredApps) { app ->
                        AppCard(
                            app = app,
                            onClick = {}
                        )
                    }
                }
            }
        }
    }

    // Create Application Dialog
    if (showCreateDialog) {
        // The dialog closes right after createApp is called. The name is handed off and the screen
        // does not wait for the result.
        CreateApplicationDialog(
            onDismiss = { showCreateDialog = false },
            onCreate = { appName ->
                viewModel.createApp(appName)
                showCreateDialog = false
            }
        )
    }
}


/**
 * Shows one app as a bordered card with its name, status, version and owner key, and passes taps
 * to the caller's onClick.
 */
@Composable
fun AppCard(
    app: AppItem,
    onClick: () -> Unit
) {
    // The border is drawn before the clip and the click handler is added after it, so the outline
    // follows the rounded corners and the press ripple is confined to them. A null name produces
    // the test tag "app_card_null".
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, DarkBorder, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .testTag("app_card_${app.name}"),
        color = DarkSurfaceCard
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // Header: Name & Badges
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = app.displayName,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    ),
                    color = TextPrimary
                )

                // A missing status falls back to showing an Active badge.
                StatusBadge(status = app.status ?: "Active")
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Version display
            Text(
                text = "Version ${app.displayVersion}",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary
            )

            Spacer(modifier = Modifier.height(14.dp))
            HorizontalDivider(color = DarkBorder)
            Spacer(modifier = Modifier.height(12.dp))

            // Action Details & Labels
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Owner ID: ${app.displayOwnerKey}",
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    color = TextMuted
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Open Details",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = CyanPrimary
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = "Open Details",
                        modifier = Modifier.size(16.dp),
                        tint = CyanPrimary
                    )
                }
            }
        }
    }
}

/**
 * Asks for a new application name and reports it through onCreate. Dismissing, whether by Cancel
 * or outside the dialog, calls onDismiss, and the caller decides whether to close.
 */
@Composable
fun CreateApplicationDialog(
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit
) {
    // The name is remembered inside the dialog, so it resets to empty each time the caller removes
    // the dialog and shows it again.
    var appName by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (appName.isNotBlank()) {
                        // The blank check repeats the enabled rule as a guard, and the trim strips
                        // surrounding spaces, so "  Tool  " is reported as "Tool".
                        onCreate(appName.trim())
                    }
                },
                enabled = appName.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = CyanPrimary, contentColor = DarkBg),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.testTag("confirm_create_app_button")
            ) {
                Text("Create Application")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = {
            Text(
                "Create New Application",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                color = TextPrimary
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "Enter a name for your application. Version will automatically be 1.0.",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                // A single-line field whose every edit updates appName, which also turns the
                // confirm button on or off.
                OutlinedTextField(
                    value = appName,
                    onValueChange = { appName = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("create_app_name_input"),
                    placeholder = { Text("e.g. Vantorix Tool Pro") },
                    label = { Text("Application Name") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanPrimary,
                        unfocusedBorderColor = DarkBorder
                    )
                )
            }
        },
        containerColor = DarkSurfaceCard
    )
}
