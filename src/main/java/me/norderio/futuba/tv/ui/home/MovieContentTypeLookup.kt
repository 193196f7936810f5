/*
 * Maps a list index to the content type of the movie there.
 */
package me.norderio.futuba.tv.ui.home

import me.norderio.futuba.tv.Movie

class MovieContentTypeLookup(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
