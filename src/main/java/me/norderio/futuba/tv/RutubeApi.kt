package me.norderio.futuba.tv

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import me.norderio.futuba.tv.playback.RutubeResolver
import me.norderio.futuba.tv.ui.home.HomeRepository
import org.json.JSONObject

/**
 * Access to the video service's web API. Every request for the service's host goes to the base URL
 * named by the JVM system property [BASE_URL_PROPERTY] when it is set (runs and tests point it at
 * the stand-in in stubs/).
 */
object RutubeApi {

    const val BASE_URL_PROPERTY = "futuba.api.base"
    private const val SERVICE_HOST = "https://rutube.ru"

    private fun rebase(url: String): String {
        val base = System.getProperty(BASE_URL_PROPERTY) ?: return url
        return if (url.startsWith(SERVICE_HOST)) base.trimEnd('/') + url.removePrefix(SERVICE_HOST) else url
    }

    /**
     * HTTP GET of the body as text. Any failure, including a status outside 2xx, gives null.
     */
    fun fetchUrl(url: String): String? = try {
        val connection = URL(rebase(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        try {
            if (connection.responseCode in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    suspend fun resolveStreamUrl(url: String): String? = RutubeResolver.resolvePlayableUrl(url)

    fun fetchSearchResults(query: String): List<RutubeCard> =
        HomeRepository.parseRutubeCards(fetchUrl("$SERVICE_HOST/api/search/video/?query=${URLEncoder.encode(query, "UTF-8")}"))

    fun fetchSearchSuggestions(query: String): List<String> = try {
        val json = fetchUrl("$SERVICE_HOST/api/search/suggest/?query=${URLEncoder.encode(query, "UTF-8")}")
        val array = json?.let { JSONObject(it).optJSONArray("suggestions") }
        if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }
    } catch (e: Exception) {
        emptyList()
    }
}
