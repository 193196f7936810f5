package me.norderio.futuba.tv.ui.search

// Maps an item index to the key of the item at that index.
class SearchItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
