/*
 * Turns a page link, a stream link or a bare 32-character hex id into a playable stream URL.
 * Stream links pass straight through. Any other input is reduced to a video id by extractVideoId,
 * and the play-options endpoint is then fetched on the IO dispatcher. buildVideoUrl wraps an id in
 * a page link and follows the same path.
 */
package me.norderio.futuba.tv.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.norderio.futuba.tv.RutubeApi
import org.json.JSONException
import org.json.JSONObject

object RutubeResolver {

    suspend fun extractVideoId(url: String): String? {
        if (url.contains("video/")) {
            return url.trimEnd('/').substringAfter("video/").substringBefore("/").takeIf { it.isNotEmpty() }
        }
        if (url.contains(".m3u8") || url.contains("video_balancer")) {
            // Takes the first 32-hex-character path segment that follows a slash.
            return Regex("/([a-f0-9]{32})").find(url)?.groupValues?.get(1)
        }
        if (url.matches(Regex("^[a-f0-9]{32}$"))) return url
        return null
    }

    suspend fun resolvePlayableUrl(url: String): String? {
        // Returns stream links unchanged, so no network call is made.
        if (url.contains(".m3u8")) return url

        val videoId = extractVideoId(url) ?: return null

        return withContext(Dispatchers.IO) {
            val json = RutubeApi.fetchUrl("https://rutube.ru/api/play/options/$videoId")
            // A body that is not JSON (an error page) resolves to nothing.
            val options = json?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
            // The m3u8 entry wins; if it is empty or absent, "default" is used, and if both are
            // empty the result is null.
            options?.optJSONObject("video_balancer")?.optString("m3u8")?.takeIf { it.isNotEmpty() }
                ?: options?.optJSONObject("video_balancer")?.optString("default")?.takeIf { it.isNotEmpty() }
        }
    }

    suspend fun buildVideoUrl(videoId: String): String? {
        return resolvePlayableUrl("https://rutube.ru/video/$videoId")
    }
}
