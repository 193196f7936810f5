/*
 * Holds a function that ignores its argument and always returns null.
 */
package me.norderio.futuba.tv.ui.home

private val HeroRowDefaultKey = (object : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
})
