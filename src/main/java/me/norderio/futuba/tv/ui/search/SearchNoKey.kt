/*
 * Key function that ignores its item and always returns null.
 */
package me.norderio.futuba.tv.ui.search

object SearchNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
