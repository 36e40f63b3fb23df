/*
 * Wraps Compose content in the TV Material3 MaterialTheme with one fixed dark color scheme, so
 * composables inside read these colors through MaterialTheme.colorScheme.
 */
package com.teldevia.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Built once as a private top-level value; each on-color is the content color drawn over its
 * matching container color.
 */
private val TvColorScheme = darkColorScheme(
    primary = Color(0xFF7EB3FF),
    onPrimary = Color(0xFF0A1628),
    secondary = Color(0xFF86D9C3),
    onSecondary = Color(0xFF06231C),
    background = Color(0xFF0B0F1A),
    onBackground = Color(0xFFEAF0FA),
    surface = Color(0xFF161D30),
    onSurface = Color(0xFFEAF0FA),
    surfaceVariant = Color(0xFF212B45),
    onSurfaceVariant = Color(0xFFA9B6CE),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF2B0A08),
)

/**
 * Takes no light or dynamic option, so callers always get this same dark scheme.
 */
@Composable
fun TvDropTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TvColorScheme,
        content = content
    )
}
