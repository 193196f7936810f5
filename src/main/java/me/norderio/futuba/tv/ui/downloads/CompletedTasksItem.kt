/*
 * Renders finished download tasks as one lazy-list row: the first action starts playback in
 * ExoPlayerActivity, and the second removes the task.
 */
package me.norderio.futuba.tv.ui.downloads

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.futuba.tv.AppDownloadManager.Task

internal class CompletedTasksItem(
    private val completed: List<Task>,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content() {
        // A new PlayCompletedTask wrapping the held context is built on each recomposition.
        DownloadRow(
            completed,
            PlayCompletedTask(context),
            RemoveCompletedTask
        )
    }
}
