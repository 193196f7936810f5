/*
 * Builds the home screen sections in two steps. It fetches one feed, parses its tabs into section
 * descriptors, then fetches and parses each section's card list and maps those cards to Movie. It
 * also turns stored downloads that have a file path into Movie items pointing at local file URIs.
 * Both parsers swallow any exception and return whatever they collected before it.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import android.net.Uri
import java.io.File
import me.norderio.futuba.tv.AppDownloadManager
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.RutubeApi
import me.norderio.futuba.tv.RutubeCard
import org.json.JSONObject

object HomeRepository {

    data class SectionInfo(val id: Int, val name: String, val url: String)

    private fun mapToMovie(card: RutubeCard): Movie {
        return Movie(
            id = card.id.hashCode(),
            title = card.title,
            description = card.description,
            cardImageUrl = card.thumbnailUrl,
            backgroundImageUrl = card.thumbnailUrl,
            videoUrl = card.videoUrl,
            previewUrl = card.previewUrl,
            studio = card.studio,
            duration = card.duration
        )
    }

    private fun parseSections(json: String?): List<SectionInfo> {
        val out = mutableListOf<SectionInfo>()
        if (json == null) return out
        // On malformed JSON the catch below keeps the sections already added and drops the rest.
        try {
            val root = JSONObject(json)
            val tabs = root.optJSONArray("tabs") ?: return out

            for (i in 0 until tabs.length()) {
                val tab = tabs.getJSONObject(i)
                val resources = tab.optJSONArray("resources") ?: continue
                for (j in 0 until resources.length()) {
                    val item = resources.getJSONObject(j)
                    val url = item.optString("url")
                    val name = item.optString("name")
                    val id = item.optInt("id")
                    // Resources missing a url or name are skipped, while a missing id falls back
                    // to optInt's default of 0.
                    if (url.isNotEmpty() && name.isNotEmpty()) {
                        out.add(SectionInfo(id, name, url))
                    }
                }
            }
        } catch (e: Exception) {
        }
        return out
    }

    internal fun parseRutubeCards(json: String?): List<RutubeCard> {
        val out = mutableListOf<RutubeCard>()
        if (json == null) return out
        try {
            val root = JSONObject(json)
            val results = root.optJSONArray("results") ?: return out

            for (i in 0 until results.length()) {
                val item = results.getJSONObject(i)
                val balancer = item.optJSONObject("video_balancer")

                // Prefer the HLS stream, then the balancer default, then the plain video URL.
                val bestUrl = balancer?.optString("m3u8")?.takeIf { it.isNotEmpty() }
                    ?: balancer?.optString("default")?.takeIf { it.isNotEmpty() }
                    ?: item.optString("video_url")

                out.add(
                    RutubeCard(
                        id = item.optString("id"),
                        title = item.optString("title"),
                        description = item.optString("description"),
                        thumbnailUrl = item.optString("thumbnail_url"),
                        videoUrl = bestUrl,

                        previewUrl = item.optString("preview_url", null),
                        duration = if (!item.isNull("duration")) item.optInt("duration") else null,
                        studio = item.optJSONObject("author")?.optString("name")
                    )
                )
            }
        } catch (e: Exception) {
        }
        return out
    }

    suspend fun loadSections(): List<SectionUi> {
        // The feed and then each section are fetched one after another in this suspend call, so
        // total time grows with the number of sections.
        val mainJson = RutubeApi.fetchUrl("https://rutube.ru/api/feeds/smarttv2025_foreign/?&client=tv")
        val sectionsInfo = parseSections(mainJson)

        val sections = mutableListOf<SectionUi>()
        for (info in sectionsInfo) {
            val json = RutubeApi.fetchUrl(info.url)
            val cards = parseRutubeCards(json)
            // A section whose fetch returned null or had no parsable cards yields an empty list
            // and is left out.
            if (cards.isNotEmpty()) {
                sections.add(
                    SectionUi(
                        id = info.id.toLong(),
                        title = info.name,
                        items = cards.map { mapToMovie(it) }
                    )
                )
            }
        }
        return sections
    }

    fun loadLocalDownloads(context: Context): List<Movie> {
        return AppDownloadManager.getStoredDownloads(context).mapNotNull { item ->
            val uri = item.filePath?.let { Uri.fromFile(File(it)).toString() } ?: return@mapNotNull null
            Movie(
                id = item.id.toInt(),
                title = item.title,
                videoUrl = uri
            )
        }
    }
}
