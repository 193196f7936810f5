/*
 * Each call takes the section at the given index from the list fixed at construction. It passes
 * that section and the context to SectionRowContent to fill the inner row.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// LazyColumn item content for one section: its title followed by a row of movie cards.
class SectionItemContent(
    private val items: List<SectionUi>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException for an index outside items, so the count given to the
        // list must match this list's size.
        val ui = items[index]
        SectionTitle(ui.title)
        Spacer(Modifier.height(12.dp))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            content = SectionRowContent(ui, context),
        )
    }
}
