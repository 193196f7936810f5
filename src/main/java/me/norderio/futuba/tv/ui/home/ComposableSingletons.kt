/*
 * Keeps one stored composable for a row slot that shows the localized watch label in medium body
 * style, with a fixed ARGB colour rather than a theme colour.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import me.norderio.futuba.tv.R

internal object `ComposableSingletons$HomeScreenKt` {

    val watchLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.hero_watch),
            color = Color(0xFF111111),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
