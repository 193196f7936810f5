/*
 * Removes a failed task from AppDownloadManager, using the same call as for completed tasks.
 */
package me.norderio.futuba.tv.ui.downloads

import me.norderio.futuba.tv.AppDownloadManager
import me.norderio.futuba.tv.AppDownloadManager.Task

internal val RemoveFailedTask: (Task) -> Unit = { task ->
    AppDownloadManager.removeTask(task)
}
