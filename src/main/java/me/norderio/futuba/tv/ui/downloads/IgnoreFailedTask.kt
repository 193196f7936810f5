/*
 * An empty action for failed tasks; calling it changes no state.
 */
package me.norderio.futuba.tv.ui.downloads

import me.norderio.futuba.tv.AppDownloadManager.Task

internal val IgnoreFailedTask: (Task) -> Unit = {}
