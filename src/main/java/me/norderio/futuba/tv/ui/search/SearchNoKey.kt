package me.norderio.futuba.tv.ui.search

/**
 * Ignores its argument and returns null for every item.
 */
object SearchNoKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }

}
