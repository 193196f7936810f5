package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.Movie

// LazyRow item content: one movie card that opens the player on click.
class MovieItemContent(
    private val items: List<Movie>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and stays below items.size. Each composition builds a
        // new click action bound to this movie.
        val movie = items[index]
        MovieCard(movie, OpenMovieAction(context, movie))
    }
}
