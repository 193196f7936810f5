/*
 * Draws the "My" section as a title, a 12 dp gap and a horizontal row with 16 dp between items.
 * The row's items come from QuickActionsRow, which gets the search and downloads callbacks, the
 * local downloads state and the context.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.R

// "My" section of the home screen: title followed by a row with search, downloads and local movies.
internal class MyMoviesItem(
    private val onOpenSearch: () -> Unit,
    private val onOpenDownloads: () -> Unit,
    private val localDownloads: MutableState<List<Movie>>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle(stringResource(R.string.section_my))
        Spacer(Modifier.height(12.dp))
        // localDownloads goes in as the MutableState itself rather than its value, so the row gets
        // the state object and not a copy of the list.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            content = QuickActionsRow(onOpenSearch, onOpenDownloads, localDownloads, context),
        )
    }
}
