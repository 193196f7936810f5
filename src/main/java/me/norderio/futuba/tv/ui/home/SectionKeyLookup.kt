/*
 * Applies the key function to an index and the section at it.
 */
package me.norderio.futuba.tv.ui.home

class SectionKeyLookup(
    private val key: (Int, SectionUi) -> Any,
    private val items: List<SectionUi>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
