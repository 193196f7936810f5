/*
 * Submits a search for the given text. It first stores the text as the current query, then starts
 * performSearch in the given coroutine scope.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.norderio.futuba.tv.Movie

internal class SearchSubmit(
    private val queryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val resultsState: MutableState<List<Movie>>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        queryState.value = text
        // These two lambdas let performSearch write the loading flag and the result list back into
        // shared Compose state.
        performSearch(scope, { loadingState.value = it }, { resultsState.value = it }, text)
    }
}
