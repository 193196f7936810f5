/*
 * Holds three reusable composable lambdas for the share screen's text: a titleLarge heading, a
 * titleMedium devices heading and a bodyMedium line from share_no_devices.
 */
package me.norderio.futuba.tv.ui.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.norderio.futuba.tv.R

object ComposableSingletonsShareScreen {
    /**
     * Each lambda extends LazyItemScope so it can be passed straight to a lazy list item.
     */
    internal val shareTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.share_title),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
    internal val devicesTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.share_devices),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
    /**
     * Uses onSurfaceVariant instead of onBackground, so this line reads as secondary to both
     * headings.
     */
    internal val noDevicesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.share_no_devices),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
