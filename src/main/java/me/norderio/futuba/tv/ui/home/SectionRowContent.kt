package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope

// Row content for one section: a card per movie, without keys and with a null content type.
internal class SectionRowContent(
    private val section: SectionUi,
    private val context: Context,
) : (LazyListScope) -> Unit {
    /**
     * With no keys, cards are tracked by position, so inserting or removing a movie moves saved
     * item state onto neighbouring cards. An empty list gives an empty row.
     */
    override fun invoke(lazyRow: LazyListScope) {
        val items = section.items
        lazyRow.items(
            count = items.size,
            key = null,
            contentType = MovieContentTypeLookup(NullContentType, items),
            itemContent = { index -> MovieItemContent(items, context)(this, index) },
        )
    }
}
