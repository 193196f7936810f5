/*
 * Moves the shared hero index forward by one and wraps to zero after the last movie.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.runtime.MutableState
import me.norderio.futuba.tv.Movie

internal class HeroNextAction(
    private val heroItems: List<Movie>,
    private val heroIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        if (heroItems.isNotEmpty()) {
            // For example, with 3 items an index of 2 becomes (2+1)%3 = 0.
            setHeroIndex(heroIndex, (readHeroIndex(heroIndex) + 1) % heroItems.size)
        }
    }
}
