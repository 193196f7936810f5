/*
 * Gives a lazy grid item a span equal to maxLineSpan, so it fills a whole row. With 4 columns, for
 * example, the span is 4.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object FullLineSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)
}
