/*
 * Renders failed download tasks as one lazy-list row, giving DownloadRow a do-nothing first action
 * and removal from AppDownloadManager as the second.
 */
package me.norderio.futuba.tv.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.AppDownloadManager.Task

internal class FailedTasksItem(
    private val failed: List<Task>
) {
    @Composable
    fun LazyItemScope.Content() {
        DownloadRow(
            failed,
            IgnoreFailedTask,
            RemoveFailedTask
        )
    }
}
