/*
 * Holds four fixed composable lambdas for items in a lazy list. Three pass a localized heading
 * string to SectionTitle for the active, completed and failed groups. Because each lambda is
 * stored once in an object, every use refers to the same instance.
 */
package me.norderio.futuba.tv.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.norderio.futuba.tv.R

internal object `ComposableSingletons$DownloadsScreenKt` {

    val activeTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.downloads_active))
    }

    val completedTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.downloads_completed))
    }

    val failedTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.downloads_failed))
    }

    /**
     * Shows the empty-state message in large body text, coloured with the theme's onBackground
     * colour.
     */
    val emptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.downloads_empty),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
