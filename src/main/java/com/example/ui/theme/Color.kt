/*
 * Defines the app's fixed palette as Compose Color constants written as ARGB hex, grouped into
 * backgrounds, accents, text and status colors, several of which the theme maps into its dark
 * Material color scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Deep Dark backgrounds
val DarkBg = Color(0xFF080C14)
val DarkSurface = Color(0xFF0F172A)
val DarkSurfaceCard = Color(0xFF131D33)
val DarkSurfaceElevated = Color(0xFF1B2844)
val DarkBorder = Color(0xFF233253)
/**
 * The 0x33 alpha byte makes this about 20% opaque, and it has the same value as CyanGlow, so the
 * outlineVariant border tint matches the glow.
 */
val DarkBorderHighlight = Color(0x3300E5FF)

// Accent colors
val CyanPrimary = Color(0xFF00E5FF)
val CyanGlow = Color(0x3300E5FF)
val CyanLight = Color(0xFF70F3FF)
val CyanDark = Color(0xFF00A2B4)
val ElectricBlue = Color(0xFF38BDF8)
val AccentIndigo = Color(0xFF818CF8)
val AccentPurple = Color(0xFFA855F7)

// Text colors
val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)
val TextMuted = Color(0xFF64748B)

// Status colors
val StatusActive = Color(0xFF10B981)
val StatusWarning = Color(0xFFF59E0B)
val StatusDanger = Color(0xFFEF4444)
val StatusInfo = Color(0xFF3B82F6)
