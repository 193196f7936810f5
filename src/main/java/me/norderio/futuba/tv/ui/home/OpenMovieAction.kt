package me.norderio.futuba.tv.ui.home

import android.content.Context
import android.content.Intent
import me.norderio.futuba.tv.ExoPlayerActivity
import me.norderio.futuba.tv.Movie

// Click handler for a movie card: opens the player with the movie's URL, title, channel and thumbnail.
internal class OpenMovieAction(
    private val context: Context,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, ExoPlayerActivity::class.java)
        // These extra names must match the ones ExoPlayerActivity reads. The movie's studio goes
        // under VIDEO_CHANNEL.
        intent.putExtra("VIDEO_URL", movie.videoUrl)
        intent.putExtra("VIDEO_TITLE", movie.title)
        intent.putExtra("VIDEO_CHANNEL", movie.studio)
        intent.putExtra("VIDEO_THUMB", movie.cardImageUrl)
        context.startActivity(intent)
    }
}
