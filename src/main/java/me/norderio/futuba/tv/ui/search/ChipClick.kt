/*
 * Binds a chip's text to a callback and passes that text on when invoked.
 */
package me.norderio.futuba.tv.ui.search

private class ChipClick(private val onClick: (String) -> Unit, private val text: String) :
    () -> Unit {
    override fun invoke() = onClick(text)
}
