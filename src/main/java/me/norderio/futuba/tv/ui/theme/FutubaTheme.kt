/*
 * Defines the app's single dark Material3 colour scheme and applies it to the given content; roles
 * not listed here keep the defaults of darkColorScheme.
 */
package me.norderio.futuba.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val FutubaColors = darkColorScheme(
    primary = Color(0xFFE6E6E6),
    onPrimary = Color(0xFF111111),
    background = Color(0xFF101010),
    onBackground = Color(0xFFF2F2F2),
    surface = Color(0xFF1A1A1A),
    onSurface = Color(0xFFF2F2F2),
    onSurfaceVariant = Color(0xFFB6B6B6),
)

/**
 * The app's dark Material3 theme.
 */
@Composable
fun FutubaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FutubaColors, content = content)
}
