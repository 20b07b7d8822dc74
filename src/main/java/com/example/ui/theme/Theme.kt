/*
 * Wraps app content in a Material 3 theme that always uses the custom dark scheme with the shared
 * Typography. Outside the layout preview, it also recolors the host window's status and navigation
 * bars to the dark background and keeps their icons light.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Maps the palette onto Material roles; content placed on the cyan, blue and indigo accents uses
 * DarkBg for contrast, and text roles use TextPrimary or TextSecondary.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CyanPrimary,
    onPrimary = DarkBg,
    primaryContainer = DarkSurfaceElevated,
    onPrimaryContainer = CyanLight,
    secondary = ElectricBlue,
    onSecondary = DarkBg,
    secondaryContainer = DarkSurfaceElevated,
    onSecondaryContainer = ElectricBlue,
    tertiary = AccentIndigo,
    onTertiary = DarkBg,
    background = DarkBg,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkSurfaceCard,
    onSurfaceVariant = TextSecondary,
    error = StatusDanger,
    onError = TextPrimary,
    outline = DarkBorder,
    outlineVariant = DarkBorderHighlight
)

@Composable
fun AnupamXAuthTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so the bar colors are reapplied
        // whenever this theme recomposes instead of during composition itself.
        SideEffect {
            // The cast yields null when the view's context is not an Activity, and the bars are
            // then left unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = DarkBg.toArgb()
                window.navigationBarColor = DarkBg.toArgb()
                // False means the bar icons are drawn light, so they stay visible on the dark
                // bars.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
            }
        }
    }

    // Only a dark color scheme is provided
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
