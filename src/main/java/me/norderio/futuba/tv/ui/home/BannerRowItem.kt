/*
 * Renders one banner entry by taking the movie at the given index and showing it as a BannerCard.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.Movie

private class BannerRowItem(
    private val items: List<Movie>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val movie = items[index]
        // Each card gets its own BannerPlayAction bound to this movie, so a click plays that
        // movie.
        BannerCard(
            movie = movie,
            onClick = BannerPlayAction(
                context = context,
                movie = movie
            )
        )
    }
}
