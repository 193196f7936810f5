/*
 * Maps an index to the key computed for the movie there.
 */
package me.norderio.futuba.tv.ui.home

import me.norderio.futuba.tv.Movie

class MovieKeyLookup(
    private val key: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
