/*
 * Builds the app's only colour scheme, a dark Material 3 one, from a few named colour tokens and
 * wraps content in it. ColorTokens is public, and several scheme roles share one token, so a
 * change to a token moves every role that reads it.
 */
package com.example.hanakori.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * surfaceLiftHigh, for example, feeds secondaryContainer, surfaceContainerHigh and
 * surfaceContainerHighest, so editing it changes all three.
 */
object ColorTokens {
    val background = Color(0xFF050D18)
    val surface = Color(0xFF07101C)
    val surfaceLift = Color(0xFF0E1B2B)
    val surfaceLiftHigh = Color(0xFF15253A)
    val cardBorder = Color(0xFF2A3F5A)
    val accent = Color(0xFF7CB8FF)
    val textPrimary = Color(0xFFE8EEF7)
    val textSecondary = Color(0xFF9AA8BC)
}

/**
 * HanakoriTheme applies this scheme whatever the system dark-mode setting is.
 */
private val HanakoriColors = darkColorScheme(
    primary = ColorTokens.accent,
    onPrimary = Color(0xFF04213F),
    primaryContainer = Color(0xFF1C3A5E),
    onPrimaryContainer = ColorTokens.textPrimary,
    secondary = Color(0xFFA9C7EE),
    onSecondary = Color(0xFF0B1E33),
    secondaryContainer = ColorTokens.surfaceLiftHigh,
    onSecondaryContainer = ColorTokens.textPrimary,
    background = ColorTokens.background,
    onBackground = ColorTokens.textPrimary,
    surface = ColorTokens.surface,
    onSurface = ColorTokens.textPrimary,
    surfaceVariant = ColorTokens.surfaceLift,
    onSurfaceVariant = ColorTokens.textSecondary,
    surfaceContainer = ColorTokens.surfaceLift,
    surfaceContainerHigh = ColorTokens.surfaceLiftHigh,
    surfaceContainerHighest = ColorTokens.surfaceLiftHigh,
    surfaceContainerLow = Color(0xFF091522),
    outline = ColorTokens.cardBorder,
    outlineVariant = ColorTokens.cardBorder,
)

@Composable
fun HanakoriTheme(content: @Composable () -> Unit) {
    // Screens draw on the app backdrop, not on a Surface: texts take the light content colour.
    MaterialTheme(colorScheme = HanakoriColors) {
        // Every composable inside reads onBackground as its default content colour until a Surface
        // or another provider sets its own.
        CompositionLocalProvider(LocalContentColor provides HanakoriColors.onBackground, content = content)
    }
}
