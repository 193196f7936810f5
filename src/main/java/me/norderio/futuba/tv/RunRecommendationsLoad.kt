/*
 * Reads the video id from a URL, fetches its metadata and recommendations, and updates the panel
 * state. Both fetches run on the IO dispatcher one after the other, and the UI is updated
 * afterwards. recommendationsReady becomes true only when items arrive.
 */
package me.norderio.futuba.tv

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.norderio.futuba.tv.playback.RutubeResolver

internal suspend fun ExoPlayerActivity.runRecommendationsLoad(url: String) {
    val videoId = RutubeResolver.extractVideoId(url)
    // With no id, the panel is hidden, both flags are cleared and the info card is removed.
    if (videoId.isNullOrEmpty()) {
        hideRecommendations(true)
        recommendationsReady = false
        recommendationsExpanded = false
        recommendationsInfoCard.visibility = View.GONE
        return
    }

    val meta = withContext(Dispatchers.IO) { fetchVideoMeta(videoId) }
    val items = withContext(Dispatchers.IO) { fetchRecommendations(videoId) }
    // The info card updates even when the recommendation list is empty.
    updateRecommendationsInfo(meta)
    if (items.isEmpty()) {
        hideRecommendations(true)
        recommendationsReady = false
        recommendationsExpanded = false
    } else {
        // This replaces the contents in place rather than reassigning the list.
        currentRecommendations.clear()
        currentRecommendations.addAll(items)
        recommendationsAdapter.setItems(currentRecommendations)
        recommendationsReady = true
        // An already expanded panel is shown again with the new items; otherwise it stays hidden.
        if (recommendationsExpanded) {
            showRecommendations()
        } else {
            hideRecommendations(true)
        }
    }
}
