/*
 * An empty action for active tasks; invoking it has no effect.
 */
package me.norderio.futuba.tv.ui.downloads

import me.norderio.futuba.tv.AppDownloadManager.Task

internal val IgnoreActiveTask: (Task) -> Unit = {}
