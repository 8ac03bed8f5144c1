/*
 * Builds the app's Material 3 theme from a chosen accent preset: the accent becomes primary and,
 * at 16% alpha, secondaryContainer, while fixed colors for the light or dark mode fill
 * backgrounds, surfaces, text and outlines. Private helpers each pick one of two colors by the
 * dark flag, so AdBlockerTheme only chooses between darkColorScheme and lightColorScheme and hands
 * the result, with Typography, to MaterialTheme.
 */
package com.rentaza.adblocker.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rentaza.adblocker.data.SettingsRepository

// Accent preset from the repository as a Compose color
fun accentColor(accent: SettingsRepository.Accent): Color = Color(SettingsRepository.accentColor(accent))

private fun neutralBg(accent: Color, dark: Boolean) =
    if (dark) Color(0xFF0F1115) else Color(0xFFF6F7F9)

private fun neutralSurface(accent: Color, dark: Boolean) =
    if (dark) Color(0xFF171A21) else Color(0xFFFFFFFF)

private fun neutralSurfaceVariant(accent: Color, dark: Boolean) =
    if (dark) Color(0xFF22262F) else Color(0xFFEDEFF2)

/**
 * Container colors are fixed per mode and do not follow the accent, so changing the accent changes
 * only primary and the secondary container slots.
 */
private fun primaryContainer(dark: Boolean) =
    if (dark) Color(0xFF1E2433) else Color(0xFFE6EBFF)

private fun onPrimaryContainer(dark: Boolean) =
    if (dark) Color(0xFFC7CCE6) else Color(0xFF1E2747)

private fun onSurface(dark: Boolean) =
    if (dark) Color(0xFFE7EAF0) else Color(0xFF1B1F26)

private fun onSurfaceVariant(dark: Boolean) =
    if (dark) Color(0xFF9AA3B2) else Color(0xFF5B6472)

private fun outline(dark: Boolean) =
    if (dark) Color(0xFF2C313B) else Color(0xFFDDE1E7)

/**
 * darkTheme defaults to true, so callers that omit it get the dark scheme.
 */
@Composable
fun AdBlockerTheme(
    accent: SettingsRepository.Accent,
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Resolved once and used for primary, secondaryContainer and onSecondaryContainer in whichever
    // scheme is chosen.
    val ac    = accentColor(accent)
    // Both branches fill the same slots and differ only in the helpers' dark flag and the error
    // color; slots not listed keep the Material 3 defaults.
    val scheme: ColorScheme = if (darkTheme) {
        // onBackground reuses onSurface, so text looks the same on background and surface.
        darkColorScheme(
            primary                = ac,
            onPrimary              = Color.White,
            primaryContainer       = primaryContainer(true),
            onPrimaryContainer     = onPrimaryContainer(true),
            secondaryContainer     = ac.copy(alpha = 0.16f),
            onSecondaryContainer   = ac,
            background             = neutralBg(ac, true),
            onBackground           = onSurface(true),
            surface                = neutralSurface(ac, true),
            onSurface              = onSurface(true),
            surfaceVariant         = neutralSurfaceVariant(ac, true),
            onSurfaceVariant       = onSurfaceVariant(true),
            error                  = Color(0xFFEF5350),
            onError                = Color.White,
            outline                = outline(true),
        )
    } else {
        lightColorScheme(
            primary                = ac,
            onPrimary              = Color.White,
            primaryContainer       = primaryContainer(false),
            onPrimaryContainer     = onPrimaryContainer(false),
            secondaryContainer     = ac.copy(alpha = 0.16f),
            onSecondaryContainer   = ac,
            background             = neutralBg(ac, false),
            onBackground           = onSurface(false),
            surface                = neutralSurface(ac, false),
            onSurface              = onSurface(false),
            surfaceVariant         = neutralSurfaceVariant(ac, false),
            onSurfaceVariant       = onSurfaceVariant(false),
            error                  = Color(0xFFD84343),
            onError                = Color.White,
            outline                = outline(false),
        )
    }
    // Content drawn inside reads this scheme through MaterialTheme.colorScheme, together with the
    // shared Typography value.
    MaterialTheme(
        colorScheme = scheme,
        typography  = Typography,
        content     = content,
    )
}
