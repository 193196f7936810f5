/*
 * Turns an item-based content-type function into an index-based one by looking up the movie at
 * that index.
 */
package me.norderio.futuba.tv.ui.home

import me.norderio.futuba.tv.Movie

private class BannerRowContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
