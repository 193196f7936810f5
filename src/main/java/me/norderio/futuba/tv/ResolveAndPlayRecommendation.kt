/*
 * Follows the same resolve-then-play path as resolveAndPlayNext, but reports failure with a short
 * toast and keeps the current playback.
 */
package me.norderio.futuba.tv

import android.widget.Toast
import me.norderio.futuba.tv.playback.RutubeResolver

internal suspend fun ExoPlayerActivity.resolveAndPlayRecommendation(item: RecommendationItem) {
    val resolved = RutubeResolver.resolvePlayableUrl(item.videoUrl)
    if (resolved.isNullOrEmpty()) {
        Toast.makeText(this, "Не удалось открыть видео", Toast.LENGTH_SHORT).show()
        return
    }

    // The page URL and thumbnail travel with the stream.
    playNewVideo(resolved, item.title, item.videoUrl, item.thumbnailUrl)
}
