package me.norderio.futuba.tv.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Spans every column, so this item fills its own grid row.
 */
internal object SearchFullLineSpan5 : Function1<LazyGridItemSpanScope, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(p1.maxLineSpan)
    }

}
