/*
 * Wraps SearchHeader as lazy grid item content and holds the back callback it needs.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class SearchHeaderItem(private val onBack: () -> Unit) {
    @Composable
    fun LazyGridItemScope.Content() = SearchHeader(onBack)
}
