package me.norderio.futuba.tv.ui.home

// LazyList items contentType: always null.
class SectionContentType(private val items: List<SectionUi>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Read only for its bounds check: an out-of-range index throws instead of returning null.
        items[i]
        return null
    }
}
