/*
 * Starts ExoPlayerActivity for a finished download, passing its local path, title and thumbnail as
 * intent extras.
 */
package me.norderio.futuba.tv.ui.downloads

import android.content.Context
import android.content.Intent
import me.norderio.futuba.tv.AppDownloadManager.Task
import me.norderio.futuba.tv.ExoPlayerActivity

internal class PlayCompletedTask(private val context: Context) : (Task) -> Unit {
    override fun invoke(task: Task) {
        val intent = Intent(context, ExoPlayerActivity::class.java)
        // A null filePath is sent as an empty string, so the VIDEO_URL extra is always set.
        intent.putExtra("VIDEO_URL", task.filePath ?: "")
        intent.putExtra("VIDEO_TITLE", task.title)
        intent.putExtra("VIDEO_THUMB", task.thumbnailUrl)
        context.startActivity(intent)
    }
}
