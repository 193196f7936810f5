/*
 * Renders a titled horizontal strip of banner cards, one per movie given at construction, and
 * opens a movie when its card is clicked; the context is kept only to pass to OpenMovieAction.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.R

internal class HeroRowSection(
    private val heroRowItems: List<Movie>,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionTitle(stringResource(R.string.section_for_you))
        Spacer(Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(20.dp)){ items(heroRowItems){
            // OpenMovieAction is built and called inside the click lambda, so nothing runs for a
            // movie until its card is clicked.
            movie -> BannerCard(movie) { OpenMovieAction(context, movie)() }
        } }
    }
}
