package me.norderio.futuba.tv.ui.search

/**
 * Maps a grid index to the content type of the item at that index in [items].
 */
private class SearchScreenItemsContent(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must be within items, or items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
