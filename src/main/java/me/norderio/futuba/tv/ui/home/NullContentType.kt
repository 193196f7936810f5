/*
 * Content type function that returns null for every movie.
 */
package me.norderio.futuba.tv.ui.home

import me.norderio.futuba.tv.Movie

object NullContentType : (Movie) -> Nothing? {
    override fun invoke(movie: Movie): Nothing? = null
}
