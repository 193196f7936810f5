/*
 * Resolves a recommendation's page URL to a playable stream and switches playback to it.
 */
package me.norderio.futuba.tv

import me.norderio.futuba.tv.playback.RutubeResolver

internal suspend fun ExoPlayerActivity.resolveAndPlayNext(item: RecommendationItem) {
    val resolved = RutubeResolver.resolvePlayableUrl(item.videoUrl)
    // A null or empty result means no stream, so the controls are shown again.
    if (resolved.isNullOrEmpty()) {
        showControls()
        return
    }
    playNewVideo(resolved, item.title, item.videoUrl, item.thumbnailUrl)
}
