/*
 * Reports the index of the last item currently laid out in the lazy list. It gives 0 when nothing
 * is visible.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleItemIndex(
    private val listState: LazyListState
) : () -> Int {
    override fun invoke(): Int {
        val layoutInfo = listState.layoutInfo
        return layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
}
