/*
 * Resolves the launch URL. On failure it shows a toast and closes the activity; on success it
 * stores the stream, starts the player and loads recommendations.
 */
package me.norderio.futuba.tv

import android.widget.Toast
import me.norderio.futuba.tv.playback.RutubeResolver

internal suspend fun ExoPlayerActivity.resolveInitialUrl(initialUrl: String) {
    val resolved = RutubeResolver.resolvePlayableUrl(initialUrl)
    if (resolved.isNullOrEmpty()) {
        Toast.makeText(this, "Не удалось открыть видео", Toast.LENGTH_SHORT).show()
        finish()
    } else {
        videoUrl = resolved
        initializePlayer(resolved)
        // Recommendations are keyed on the unresolved input URL, not the stream.
        loadRecommendations(initialUrl)
    }
}
