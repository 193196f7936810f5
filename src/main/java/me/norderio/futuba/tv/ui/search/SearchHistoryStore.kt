package me.norderio.futuba.tv.ui.search

import android.content.Context
import org.json.JSONArray

/**
 * Past search queries, newest first, kept in SharedPreferences across launches.
 */
class SearchHistoryStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadHistory(): List<String> {
        val array = JSONArray(prefs.getString(KEY_HISTORY, "[]") ?: "[]")
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * Moves the query to the front (once), keeps at most MAX_ITEMS and returns the new list.
     */
    fun addQuery(query: String): List<String> {
        val history = (listOf(query) + loadHistory().filter { it != query }).take(MAX_ITEMS)
        prefs.edit().putString(KEY_HISTORY, JSONArray(history).toString()).apply()
        return history
    }

    companion object {
        private const val PREFS_NAME = "search_history"
        private const val KEY_HISTORY = "queries"
        private const val MAX_ITEMS = 10
    }
}
