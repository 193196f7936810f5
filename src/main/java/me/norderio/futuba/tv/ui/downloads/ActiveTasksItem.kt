/*
 * Renders the in-progress download tasks as one lazy-list row, giving DownloadRow a do-nothing
 * first action and cancellation by task id as the second.
 */
package me.norderio.futuba.tv.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.AppDownloadManager.Task

internal class ActiveTasksItem(
    private val active: List<Task>
) {
    @Composable
    fun LazyItemScope.Content() {
        DownloadRow(
            active,
            IgnoreActiveTask,
            CancelActiveTask
        )
    }
}
