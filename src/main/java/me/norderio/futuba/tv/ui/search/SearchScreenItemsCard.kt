/*
 * Renders the search grid cell at an index as a ResultCard for that movie, with an
 * ExoPlayerLauncher built for it.
 */
package me.norderio.futuba.tv.ui.search

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.Movie

private class SearchScreenItemsCard(
    private val items: List<Movie>,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items.
        val movie = items[index]
        ResultCard(movie, ExoPlayerLauncher(context, movie))
    }
}
