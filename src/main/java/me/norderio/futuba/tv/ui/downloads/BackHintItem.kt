/*
 * Renders a back-action hint as a lazy-list item, with fixed vertical space above it.
 */
package me.norderio.futuba.tv.ui.downloads

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.norderio.futuba.tv.R

internal class BackHintItem(
    private val onBack: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // The spacer comes first, so the hint sits 12 dp below whatever item precedes it.
        Spacer(Modifier.height(12.dp))
        // The label is resolved from resources during composition, and onBack is handed to
        // ActionHint unchanged.
        ActionHint(stringResource(R.string.action_back), onBack)
    }
}
