/*
 * Wraps the app's screen content in FutubaTheme as the root composable.
 */
package me.norderio.futuba.tv.ui

import androidx.compose.runtime.Composable

import me.norderio.futuba.tv.ui.theme.FutubaTheme

@Composable
fun FutubaApp() {
    FutubaTheme(content = `ComposableSingletons$FutubaAppKt`.appScreen)
}
