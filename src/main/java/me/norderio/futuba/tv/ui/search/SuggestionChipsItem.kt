/*
 * Shows the current suggestions as chips inside a grid item. Clicking a chip runs SearchSubmit
 * with that chip's text, which updates the same query, loading and result states passed in here.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.norderio.futuba.tv.Movie

private class SuggestionChipsItem(
    private val suggestionsState: MutableState<List<String>>,
    private val queryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val resultsState: MutableState<List<Movie>>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // Reading suggestionsState.value here makes this content recompose whenever the list
        // changes. Each recomposition builds a new SearchSubmit.
        ChipFlow(
            suggestionsState.value,
            onClick = SearchSubmit(queryState, scope, loadingState, resultsState)
        )
    }
}
