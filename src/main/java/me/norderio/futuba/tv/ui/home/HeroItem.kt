/*
 * Renders the hero section from a movie list and a shared index state. The current index is read
 * during composition. The previous and next actions receive the same MutableState, so a click
 * changes the state and Compose recomposes with the new hero movie.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.norderio.futuba.tv.Movie

internal class HeroItem(
    private val heroItems: List<Movie>,
    private val heroIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HeroSection(
            heroItems = heroItems,
            heroIndex = readHeroIndex(heroIndex),
            onPrevious = HeroPreviousAction(
                heroItems = heroItems,
                heroIndex = heroIndex
            ),
            onNext = HeroNextAction(
                heroItems = heroItems,
                heroIndex = heroIndex
            )
        )
    }
}
