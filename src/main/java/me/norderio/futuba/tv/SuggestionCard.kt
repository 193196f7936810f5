package me.norderio.futuba.tv

/**
 * A search suggestion shown as a card in the Leanback search results.
 */
data class SuggestionCard(val text: String)
