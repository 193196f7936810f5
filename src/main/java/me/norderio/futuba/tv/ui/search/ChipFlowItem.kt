/*
 * Renders search history as clickable chips in a grid item; a click copies the chip text into the
 * query, records it again, and searches.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.norderio.futuba.tv.Movie

@Composable
internal fun LazyGridItemScope.ChipFlowItem(
    history: MutableState<List<String>>,
    historyPrefs: SearchHistoryStore,
    query: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    results: MutableState<List<Movie>>,
) {
                    // history takes the list that addQuery returns; performSearch receives lambdas
                    // that write loading and results, not the states themselves.
                    ChipFlow(
                        items = history.value,
                        onClick = { value ->
                            query.value = value
                            history.value = historyPrefs.addQuery(value)
                            performSearch(scope, { loading.value = it }, { results.value = it }, value)
                        },
                    )
}
