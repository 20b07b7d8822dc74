/*
 * Shared, stateless Compose pieces that give the screens one dark look. Callers pass in all text,
 * values and click callbacks, and every colour comes from the theme constants. The surfaces share
 * one pattern: a rounded shape with a 1dp border. The status-coloured ones fill with the same
 * colour at 15% alpha, so the border reads stronger than the fill. Nothing holds state, so a field
 * or banner only changes when the caller recomposes it with new arguments.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceCard
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.StatusActive
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.StatusInfo
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Card surface used by every screen: the dark card colour with a thin border.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    borderColor: Color = DarkBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier goes on the Surface, not on the inner Column. Size and outer padding
    // set by the caller therefore apply outside the border, while the 16dp padding always sits
    // inside it.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = DarkSurfaceCard,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // Passing content straight to Column makes the lambda a ColumnScope, so its children stack
        // vertically and may use weight or align.
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

/**
 * Title and subtitle, with an optional action button at the end when actionText is given.
 */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String,
    actionText: String? = null,
    actionIcon: ImageVector? = null,
    onActionClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all the width left after the button, so a long title
        // wraps instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = TextPrimary,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
            Text(text = subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The button is shown only when actionText is set; a click with no onActionClick does
        // nothing.
        if (actionText != null) {
            OutlinedButton(
                onClick = { onActionClick?.invoke() },
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, CyanPrimary),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // The icon and its 4dp gap appear only when both actionText and actionIcon are
                // given; an icon alone shows nothing.
                if (actionIcon != null) {
                    Icon(actionIcon, contentDescription = null, tint = CyanPrimary, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                }
                Text(actionText, color = CyanPrimary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Red banner with the message and a close button that calls onDismiss.
 */
@Composable
fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = StatusDanger.copy(alpha = 0.15f),
        border = BorderStroke(1.dp, StatusDanger)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, contentDescription = null, tint = StatusDanger, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            // Weight 1 on the message keeps the close button pinned at the end, however long the
            // text is.
            Text(
                text = message,
                color = TextPrimary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f)
            )
            // The 24dp button holds a 14dp icon, which keeps the banner short; this Dismiss icon
            // is the only labelled element in the banner.
            IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = TextSecondary, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * Single-line search field that shows whatever value the caller passes and reports each edit
 * through onValueChange. The caller must store the new text and pass it back, or typing has no
 * visible effect.
 */
@Composable
fun SearchBar(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = CyanPrimary) },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedContainerColor = DarkSurfaceElevated,
            unfocusedContainerColor = DarkSurface,
            focusedBorderColor = CyanPrimary,
            unfocusedBorderColor = DarkBorder
        )
    )
}

/**
 * Progress spinner with a centred caption. It fills the width with 32dp padding rather than the
 * whole screen, so it can sit inside a list or column.
 */
@Composable
fun LoadingView(message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = CyanPrimary)
        Spacer(Modifier.height(12.dp))
        Text(message, color = TextSecondary, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/**
 * Pill with the status text, green for active, red for banned, expired or disabled, amber for
 * paused or pending and blue for anything else.
 */
@Composable
fun StatusBadge(status: String) {
    // Lowercasing first makes the matching case-insensitive: "BANNED" becomes "banned" and matches
    // "ban".
    val lower = status.lowercase()
    // The checks run in order and the first substring hit wins: "pending" is amber, "expired" is
    // red, and an unknown value such as "trial" falls through to blue.
    val color = when {
        lower.contains("active") -> StatusActive
        lower.contains("ban") || lower.contains("expired") || lower.contains("disabled") -> StatusDanger
        lower.contains("pause") || lower.contains("pending") -> StatusWarning
        else -> StatusInfo
    }
    // The chosen colour draws the text and border at full strength and the fill at 15% alpha.
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.15f),
        border = BorderStroke(1.dp, color)
    ) {
        Text(
            text = status,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * Centred placeholder for an empty list, with an icon, title, subtitle and one filled action
 * button. Every part is required, so the button always shows.
 */
@Composable
fun EmptyStateView(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionText: String,
    onActionClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = null, tint = TextMuted, modifier = Modifier.size(48.dp))
        Text(title, color = TextPrimary, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        Button(
            onClick = onActionClick,
            colors = ButtonDefaults.buttonColors(containerColor = CyanPrimary, contentColor = DarkBg)
        ) {
            Text(actionText, fontWeight = FontWeight.Bold)
        }
    }
}
