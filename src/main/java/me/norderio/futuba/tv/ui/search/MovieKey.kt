/*
 * Uses a movie's id as its lazy-layout key, so each item keeps its state when the list changes.
 */
package me.norderio.futuba.tv.ui.search

import me.norderio.futuba.tv.Movie

private object MovieKey : (Movie) -> Any {
    override fun invoke(movie: Movie): Any = movie.id
}
