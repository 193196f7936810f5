/*
 * Removes a finished task from AppDownloadManager, passing the whole task object.
 */
package me.norderio.futuba.tv.ui.downloads

import me.norderio.futuba.tv.AppDownloadManager
import me.norderio.futuba.tv.AppDownloadManager.Task

internal val RemoveCompletedTask: (Task) -> Unit = { task ->
    AppDownloadManager.removeTask(task)
}
