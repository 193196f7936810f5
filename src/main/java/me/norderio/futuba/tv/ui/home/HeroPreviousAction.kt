/*
 * Moves the shared hero index back by one with wraparound.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.runtime.MutableState
import me.norderio.futuba.tv.Movie

internal class HeroPreviousAction(
    private val heroItems: List<Movie>,
    private val heroIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The empty check also avoids a modulo by zero.
        if (heroItems.isNotEmpty()) {
            // Adding the size before the modulo keeps the result non-negative: with 3 items, index
            // 0 gives (0-1+3)%3 = 2.
            setHeroIndex(
                heroIndex,
                (readHeroIndex(heroIndex) - 1 + heroItems.size) % heroItems.size
            )
        }
    }
}
