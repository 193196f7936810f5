/*
 * Keeps a reusable composable lambda for the settings screen's title, drawn in the theme's
 * titleLarge style.
 */
package me.norderio.futuba.tv.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.norderio.futuba.tv.R

object ComposableSingletonsSettingsScreen {
    /**
     * Typed as a LazyItemScope extension so it can be handed directly to a lazy list item call.
     */
    internal val settingsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground
        )
    }

}
