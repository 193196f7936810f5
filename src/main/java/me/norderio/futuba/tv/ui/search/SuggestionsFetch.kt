/*
 * Fetches search suggestions from RutubeApi for the value the query state holds at the moment
 * fetch is called.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.runtime.MutableState
import me.norderio.futuba.tv.RutubeApi

private class SuggestionsFetch(private val queryState: MutableState<String>) {
    suspend fun fetch(): List<String> = RutubeApi.fetchSearchSuggestions(queryState.value)
}
