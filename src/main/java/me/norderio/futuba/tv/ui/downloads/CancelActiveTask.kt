/*
 * Cancels a download in AppDownloadManager using the task's id, not the task object.
 */
package me.norderio.futuba.tv.ui.downloads

import me.norderio.futuba.tv.AppDownloadManager
import me.norderio.futuba.tv.AppDownloadManager.Task

internal val CancelActiveTask: (Task) -> Unit = { task ->
    AppDownloadManager.cancel(task.id)
}
