/*
 * Opens ExoPlayerActivity for one movie, passing its video URL, title, studio and card image URL
 * as intent extras.
 */
package me.norderio.futuba.tv.ui.search

import android.content.Context
import android.content.Intent
import me.norderio.futuba.tv.ExoPlayerActivity
import me.norderio.futuba.tv.Movie

internal class ExoPlayerLauncher(
    private val context: Context,
    private val movie: Movie,
) : () -> Unit {
    /**
     * The extra keys are plain strings, so the activity that reads them must use exactly the same
     * spelling.
     */
    override fun invoke() {
        val intent = Intent(context, ExoPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", movie.videoUrl)
            putExtra("VIDEO_TITLE", movie.title)
            putExtra("VIDEO_CHANNEL", movie.studio)
            putExtra("VIDEO_THUMB", movie.cardImageUrl)
        }
        context.startActivity(intent)
    }
}
