/*
 * Starts ExoPlayerActivity for the hero movie when invoked, passing its video URL, title, studio
 * and card image URL as intent extras.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import android.content.Intent
import me.norderio.futuba.tv.ExoPlayerActivity
import me.norderio.futuba.tv.Movie

internal class HeroPlayAction(
    private val context: Context,
    private val movie: Movie
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(context, ExoPlayerActivity::class.java).apply {
                // Uses the same four extra keys as BannerPlayAction.
                putExtra("VIDEO_URL", movie.videoUrl)
                putExtra("VIDEO_TITLE", movie.title)
                putExtra("VIDEO_CHANNEL", movie.studio)
                putExtra("VIDEO_THUMB", movie.cardImageUrl)
            }
        )
    }
}
