/*
 * Turns an item-based key function into an index-based one over the movie list.
 */
package me.norderio.futuba.tv.ui.home

import me.norderio.futuba.tv.Movie

private class HeroRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
