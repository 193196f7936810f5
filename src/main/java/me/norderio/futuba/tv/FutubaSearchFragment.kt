/*
 * Runs a TV search screen. Each keystroke cancels the previous request and fetches up to five
 * suggestion cards, while submitting a query fetches the full results; both call RutubeApi on the
 * IO dispatcher and then replace the rows on the main thread. Clicking a suggestion submits its
 * text as the query. Clicking a movie resolves a stream URL and passes it to ExoPlayerActivity
 * through intent extras, showing a toast when no video ID or stream can be found.
 */
package me.norderio.futuba.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.norderio.futuba.tv.playback.RutubeResolver

class FutubaSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Each fetch clears this adapter and adds at most one row, so it holds either zero ListRows or
     * one.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    private val cardPresenter = CardPresenter()
    // The latest suggestion or search request; a newer one cancels it, so stale rows never land.
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        // A suggestion card submits its text (the second argument is true), which starts a full
        // search. Items of any other type are ignored.
        setOnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is Movie -> playVideo(item)
                is SuggestionCard -> setSearchQuery(item.text, true)
            }
        }
    }

    override fun getResultsAdapter(): ObjectAdapter = rowsAdapter

    override fun onQueryTextChange(newQuery: String): Boolean {
        job?.cancel()
        // An empty query clears the rows instead of fetching, so erasing the box leaves no stale
        // suggestions behind.
        if (newQuery.isNotEmpty()) fetchSuggestions(newQuery) else rowsAdapter.clear()
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        fetchSearchResults(query)
        return true
    }

    private fun fetchSuggestions(query: String) {
        job = lifecycleScope.launch {
            val suggestions = withContext(Dispatchers.IO) { RutubeApi.fetchSearchSuggestions(query) }
            // Clearing after the fetch lets new rows replace old ones.
            rowsAdapter.clear()
            if (suggestions.isNotEmpty()) {
                val adapter = ArrayObjectAdapter(cardPresenter)
                // Only the first five suggestions become cards. With none, the cleared adapter
                // shows no row at all.
                suggestions.take(5).forEach { adapter.add(SuggestionCard(it)) }
                rowsAdapter.add(ListRow(HeaderItem("Подсказки"), adapter))
            }
        }
    }

    private fun fetchSearchResults(query: String) {
        job?.cancel()
        job = lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) { RutubeApi.fetchSearchResults(query) }
            rowsAdapter.clear()
            if (results.isNotEmpty()) {
                val adapter = ArrayObjectAdapter(cardPresenter)
                // Results are converted to Movie objects, so clicking one goes to playVideo
                // through the Movie branch of the click listener.
                results.forEach { adapter.add(MainFragment.mapToMovie(it)) }
                rowsAdapter.add(ListRow(HeaderItem("Результаты поиска"), adapter))
            }
        }
    }

    private fun playVideo(movie: Movie) {
        lifecycleScope.launch {
            // A movie with no video URL does nothing, and no toast is shown.
            val shortUrl = movie.videoUrl ?: return@launch
            // Сначала проверяем — если это уже прямой m3u8, играем сразу
            if (shortUrl.contains(".m3u8")) {
                startPlayer(shortUrl, movie)
                return@launch
            }
            // Пытаемся получить ID видео из ссылки или самого URL
            val videoId = extractVideoId(shortUrl)
            if (videoId.isNullOrEmpty()) {
                Toast.makeText(requireContext(), "Ошибка: не удалось определить ID видео", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The play options' "m3u8" entry wins and "default" serves only as the fallback; a body
            // that is not JSON (an error page) counts as no stream.
            val m3u8Url = RutubeResolver.buildVideoUrl(videoId)
            if (!m3u8Url.isNullOrEmpty()) {
                startPlayer(m3u8Url, movie)
            } else {
                Toast.makeText(requireContext(), "Ошибка: поток не найден", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startPlayer(m3u8Url: String, movie: Movie) {
        // The extra keys must match what ExoPlayerActivity reads. Title, channel and thumbnail are
        // copied from the clicked card.
        val intent = Intent(requireContext(), ExoPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", m3u8Url)
            putExtra("VIDEO_TITLE", movie.title)
            putExtra("VIDEO_CHANNEL", movie.studio)
            putExtra("VIDEO_THUMB", movie.cardImageUrl)
        }
        startActivity(intent)
    }

    private fun extractVideoId(url: String): String? {
        // Поддержка как коротких ссылок rutube.ru/video/ID, так и прямых фрагментов
        if (url.contains("video/")) {
            return url.trimEnd('/').substringAfter("video/").substringBefore("/").takeIf { it.isNotEmpty() }
        }
        // Поиск в m3u8 ссылке
        if (url.contains(".m3u8") || url.contains("video_balancer")) {
            // From playVideo, this branch is reached only for "video_balancer" URLs, because
            // ".m3u8" URLs are played before extraction. It takes the first segment of 32
            // lowercase hex characters that follows a slash, so uppercase hex does not match.
            return Regex("""/([a-f0-9]{32})""").find(url)?.groupValues?.get(1)
        }
        // Если строка выглядит как ID (32 символа)
        if (url.matches(Regex("""^[a-f0-9]{32}$"""))) return url
        // Any other input yields null, and playVideo reports that as a missing ID.
        return null
    }
}
