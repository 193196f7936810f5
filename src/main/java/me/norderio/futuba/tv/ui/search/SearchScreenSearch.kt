package me.norderio.futuba.tv.ui.search

import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.RutubeApi

/** Runs a search query and maps each result card to a [Movie]. */
internal fun searchMovies(q: String): List<Movie> =
    RutubeApi.fetchSearchResults(q).map(::mapToMovie)

/** Suggestions for the typed text. */
internal fun searchSuggestions(query: String): List<String> =
    RutubeApi.fetchSearchSuggestions(query)
