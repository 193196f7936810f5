/*
 * Holds one shared composable lambda that renders FutubaApp as the app content.
 */
package me.norderio.futuba.tv

import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.ui.FutubaApp

internal object ComposableSingletonsMainActivityKt {
    val appContent: @Composable () -> Unit = {
        FutubaApp()
    }
}
