/*
 * Builds the TV home browse screen: a first row, "Мое", holding a downloads shortcut card and the
 * locally stored videos, followed by one row for each remote feed section that yields at least one
 * card. loadData fetches the section list and then each section's cards on the IO dispatcher. It
 * parses the JSON into RutubeCard and then Movie objects and appends rows to the shared
 * rowsAdapter on the main thread. Clicking a Movie resolves a playable stream and opens the player
 * activity. Selecting a Movie schedules a delayed background tint taken from its image and cached
 * per item, and onResume rebuilds the downloads row so newly stored files appear.
 */
package me.norderio.futuba.tv

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.io.File

import me.norderio.futuba.tv.playback.RutubeResolver

class MainFragment : BrowseSupportFragment() {

    /**
     * Set in setupUIElements from onCreate, so it is ready before any selection can reach
     * setBackgroundGradient.
     */
    private lateinit var backgroundManager: BackgroundManager
    /**
     * Holds the one pending delayed update, which is replaced on every selection so that only the
     * latest selection is applied.
     */
    private var backgroundRunnable: Runnable? = null
    /**
     * Keyed by the Movie's numeric id as text. An entry older than a day is recomputed and
     * overwritten, and no entry is ever removed.
     */
    private val gradientCache = mutableMapOf<String, Pair<Int, Long>>() // videoId -> (color, timestamp)
    private var enableDynamicBackground: Boolean = true // Настройка для анимации фона

    /**
     * Row 0 is always the "Мое" downloads row, and the feed sections follow it in the order the
     * feed lists them.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Uses the main looper, so delayed background updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val BACKGROUND_UPDATE_DELAY = 300L // ms задержка перед обновлением фона

    /**
     * The id becomes the row's HeaderItem id, and url is fetched to get the section's cards.
     */
    data class SectionInfo(val id: Int, val name: String, val url: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUIElements()
        setupEventListeners()
    }

    /**
     * Loading starts here because it launches in viewLifecycleOwner's scope, which exists only
     * once the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    /**
     * The downloads row is refilled each time the screen becomes visible again, for example on
     * returning from DownloadsActivity.
     */
    override fun onResume() {
        super.onResume()
        refreshLocalDownloadsRow()
    }

    override fun onDestroy() {
        // A background update still waiting for its delay would run without a context.
        backgroundRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroy()
    }

    private fun setupUIElements() {
        title = "Futuba TV"
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        // Rows are added to rowsAdapter later, and they appear on screen because this same adapter
        // instance is already attached.
        adapter = rowsAdapter

        backgroundManager = BackgroundManager.getInstance(requireActivity())
        backgroundManager.attach(requireActivity().window)

        val defaultColor = androidx.core.content.ContextCompat.getColor(
            requireContext(),
            androidx.leanback.R.color.lb_default_brand_color
        )
        setBrandColor(defaultColor)
    }

    private fun setupEventListeners() {
        // Only Movie and DownloadCard items react to a click, and any other item is ignored.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is Movie       -> playVideo(item)
                is DownloadCard -> startActivity(
                    android.content.Intent(requireContext(), DownloadsActivity::class.java)
                )
            }
        }

        // Обновление фона при выборе элемента (с задержкой)
        setOnItemViewSelectedListener { _, item, _, _ ->
            if (item is Movie && enableDynamicBackground) {
                scheduleBackgroundUpdate(item)
            }
        }

        setOnSearchClickedListener {
            startActivity(android.content.Intent(requireContext(), SearchActivity::class.java))
        }
    }

    // ---------------------------------------------------------------------
    // PLAY VIDEO
    // ---------------------------------------------------------------------

    private fun playVideo(movie: Movie) = viewLifecycleOwner.lifecycleScope.launch {
        // A Movie without a videoUrl makes the click do nothing.
        val source = movie.videoUrl ?: return@launch

        // Локальный файл или прямой HLS — играем сразу
        if (isLocalSource(source)) {
            startPlayer(source, movie)
            return@launch
        }

        if (source.contains(".m3u8")) {
            startPlayer(source, movie)
            return@launch
        }

        // extract video id
        val videoId = extractVideoId(source)

        // An empty videoUrl, which parseRutubeCards produces when every stream field is missing,
        // ends here with a toast.
        if (videoId.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Ошибка: не удалось определить ID видео", Toast.LENGTH_SHORT).show()
            return@launch
        }

        // The play options' balancer "m3u8" entry wins over "default". A null or non-JSON
        // response, missing balancer or empty strings give null.
        val m3u8 = RutubeResolver.buildVideoUrl(videoId)

        if (!m3u8.isNullOrEmpty()) {
            startPlayer(m3u8, movie)
        } else {
            Toast.makeText(requireContext(), "Ошибка: поток не найден", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Title, channel and thumbnail can be null; local downloads have no thumbnail.
     */
    private fun startPlayer(m3u8Url: String, movie: Movie) {
        val intent = android.content.Intent(requireContext(), ExoPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", m3u8Url)
            putExtra("VIDEO_TITLE", movie.title)
            putExtra("VIDEO_CHANNEL", movie.studio)
            putExtra("VIDEO_THUMB", movie.cardImageUrl)
        }
        startActivity(intent)
    }

    private fun extractVideoId(url: String): String? {
        return when {
            url.contains("video/") -> url.trimEnd('/').substringAfter("video/").substringBefore("/").takeIf { it.isNotEmpty() }
            url.contains(".m3u8") || url.contains("video_balancer") -> Regex("/([a-f0-9]{32})").find(url)?.groupValues?.get(1)
            url.matches(Regex("^[a-f0-9]{32}$")) -> url
            else -> null
        }
    }

    /**
     * Uri.parse gives a null scheme for a plain path such as "/sdcard/x.mp4", which is why the
     * leading-slash check is also needed.
     */
    private fun isLocalSource(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "file" || uri.scheme == "content" || url.startsWith("/")
    }

    // ---------------------------------------------------------------------
    // LOAD DATA
    // ---------------------------------------------------------------------

    private fun loadData() = viewLifecycleOwner.lifecycleScope.launch {
        try {
            // Строка загрузок всегда первая
            val downloadsListAdapter = ArrayObjectAdapter(CardPresenter()).apply {
                // The shortcut card comes first, so position 0 of this row always opens the
                // downloads screen.
                add(DownloadCard())
                loadLocalDownloads().forEach { add(it) }
            }
            rowsAdapter.add(ListRow(HeaderItem(0L, "Мое"), downloadsListAdapter))

            // Стандартные секции Rutube
            val sections = withContext(Dispatchers.IO) {
                parseSections(RutubeApi.fetchUrl("https://rutube.ru/api/feeds/smarttv2025_foreign/?&client=tv"))
            }

            for (sec in sections) {
                // A section whose fetch or parse produces no cards adds no row.
                val cards = withContext(Dispatchers.IO) { parseRutubeCards(RutubeApi.fetchUrl(sec.url)) }
                if (cards.isNotEmpty()) {
                    val listAdapter = ArrayObjectAdapter(CardPresenter())
                    cards.forEach { listAdapter.add(mapToMovie(it)) }
                    rowsAdapter.add(ListRow(HeaderItem(sec.id.toLong(), sec.name), listAdapter))
                }
            }

            // No feed row beyond "Мое" means the feed failed to load: the error screen covers it.
            if (rowsAdapter.size() == 1) showError()

            // Запускаем анимацию для первого элемента первой строки после загрузки данных
            if (rowsAdapter.size() > 1) { // rowsAdapter.size() > 1, т.к. первая строка "Мое"
                // Index 1 is the first feed row, because index 0 is the downloads row.
                val firstRow = rowsAdapter.get(1) as? ListRow
                val firstItem = firstRow?.adapter?.get(0) as? Movie
                firstItem?.let { scheduleBackgroundUpdate(it) }
            }

        } catch (e: Exception) {
            Log.e("MainFragment", "Error loading data", e)
        }
    }

    private fun showError() {
        val error = ErrorFragment()
        // commitNow attaches the error fragment immediately, so setErrorContent runs on an added
        // fragment.
        parentFragmentManager.beginTransaction().add(R.id.main_browse_fragment, error).commitNow()
        error.setErrorContent()
    }

    /**
     * The downloads row is found by its header name rather than by index. If that row's adapter is
     * not an ArrayObjectAdapter, the method returns without changing it.
     */
    private fun refreshLocalDownloadsRow() {
        if (rowsAdapter.size() == 0) return
        
        for (i in 0 until rowsAdapter.size()) {
            val row = rowsAdapter.get(i) as? ListRow
            if (row?.headerItem?.name == "Мое") {
                val adapter = row.adapter as? ArrayObjectAdapter ?: return
                adapter.clear()
                adapter.add(DownloadCard())
                loadLocalDownloads().forEach { adapter.add(it) }
                // Notifies over the new size, after clear and refill, so that every card now
                // present is rebound.
                adapter.notifyArrayItemRangeChanged(0, adapter.size())
                break
            }
        }
    }

    private fun loadLocalDownloads(): List<Movie> =
        AppDownloadManager.getStoredDownloads(requireContext())
            .mapNotNull { dl ->
                val path = dl.filePath ?: return@mapNotNull null
                Movie(
                    id       = dl.id.toInt(),
                    title    = dl.title,
                    cardImageUrl = null,
                    videoUrl = Uri.fromFile(File(path)).toString()
                )
            }

    // ---------------------------------------------------------------------
    // BACKGROUND
    // ---------------------------------------------------------------------

    private fun scheduleBackgroundUpdate(item: Movie) {
        // Отменяем предыдущий запланированный обновление
        backgroundRunnable?.let { handler.removeCallbacks(it) }
        
        // Создаем новый запланированный обновление
        backgroundRunnable = Runnable {
            val videoId = item.id.toString()
            val currentTime = System.currentTimeMillis()
            
            // Проверяем кэш
            gradientCache[videoId]?.let { (cachedColor, timestamp) ->
                // Кэш действителен 24 часа
                if (currentTime - timestamp < 86400000) {
                    setBackgroundGradient(cachedColor)
                    return@Runnable
                }
            }

            // Кэш устарел или отсутствует - надо обновить
            updateBackgroundFromImage(item, videoId, currentTime)
        }
        
        // When the selection moves faster than the delay, earlier runnables are cancelled. For
        // example, selecting three items 100 ms apart gives a single update for the third item,
        // 300 ms after it was selected.
        handler.postDelayed(backgroundRunnable!!, BACKGROUND_UPDATE_DELAY)
    }

    /**
     * previewUrl is preferred over cardImageUrl, and if neither exists the background stays as it
     * is. currentTime is the moment the runnable ran, so the cache age counts from then rather
     * than from when the image finished loading.
     */
    private fun updateBackgroundFromImage(item: Movie, videoId: String, currentTime: Long) {
        val imageUrl = item.previewUrl ?: item.cardImageUrl
        if (imageUrl.isNullOrEmpty()) return

        Glide.with(requireContext())
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Palette generates asynchronously, and the callback arrives on the main
                    // thread. A null palette or a missing dominant swatch falls back to the fixed
                    // dark colour.
                    Palette.from(resource).generate { palette ->
                        // The fragment may have left the screen while the palette was computed.
                        if (!isAdded) return@generate
                        val dominantColor = palette?.getDominantColor(0xFF101010.toInt()) ?: 0xFF101010.toInt()
                        
                        // Сохраняем в кэш
                        gradientCache[videoId] = dominantColor to currentTime
                        
                        setBackgroundGradient(dominantColor)
                    }
                }

                // The bitmap is only read inside onResourceReady, so nothing is held that would
                // need releasing here.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private fun setBackgroundGradient(dominantColor: Int) {
        // The gradient runs from the item's colour at the top to black at the bottom.
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                dominantColor,
                androidx.core.content.ContextCompat.getColor(requireContext(), android.R.color.black)
            )
        )
        backgroundManager.drawable = gradient
    }

    // ---------------------------------------------------------------------
    // HELPERS
    // ---------------------------------------------------------------------

    companion object {
        private const val SEARCH_ACTION_ID = 1L
        private const val SETTINGS_ACTION_ID = 2L

        /**
         * The numeric id is the hash of the card's string id, so the same card always maps to the
         * same id, which may be negative. The thumbnail serves as both the card image and the
         * background image.
         */
        fun mapToMovie(card: RutubeCard): Movie {
            return Movie(
                id = card.id.hashCode(),
                title = card.title,
                description = card.description,
                backgroundImageUrl = card.thumbnailUrl,
                cardImageUrl = card.thumbnailUrl,
                videoUrl = card.videoUrl,
                previewUrl = card.previewUrl,
                studio = card.studio,
                duration = card.duration
            )
        }
    }

    /**
     * A null or unparsable response gives an empty list. If an exception occurs partway through,
     * the cards parsed before it are still returned.
     */
    private fun parseRutubeCards(json: String?): List<RutubeCard> {
        val out = mutableListOf<RutubeCard>()
        if (json == null) return out

        try {
            val results = JSONObject(json).optJSONArray("results") ?: return out
            for (i in 0 until results.length()) {
                val obj = results.getJSONObject(i)

                // --- BALANCER ---
                val balancer = obj.optJSONObject("video_balancer")
                // The stream is chosen in this order: the balancer's "m3u8", then its "default",
                // then "video_url". Missing keys read as "", so a card with none of the three gets
                // an empty videoUrl.
                val m3u8 = balancer?.optString("m3u8")?.takeIf { it.isNotEmpty() }
                    ?: balancer?.optString("default")?.takeIf { it.isNotEmpty() }
                    ?: obj.optString("video_url")

                out += RutubeCard(
                    id = obj.optString("id"),
                    title = obj.optString("title"),
                    description = obj.optString("description"),
                    thumbnailUrl = obj.optString("thumbnail_url"),
                    videoUrl = m3u8,
                    previewUrl = if (obj.isNull("preview_url")) null else obj.optString("preview_url"),
                    duration = if (!obj.isNull("duration")) obj.optInt("duration") else null,
                    studio = obj.optJSONObject("author")?.optString("name")
                )
            }
        } catch (e: Exception) {
            Log.e("MainFragment", "Cards error", e)
        }
        return out
    }

    /**
     * The resources of every tab are flattened in order into a single section list.
     */
    private fun parseSections(json: String?): List<SectionInfo> {
        val out = mutableListOf<SectionInfo>()
        if (json == null) return out

        try {
            val tabs = JSONObject(json).optJSONArray("tabs") ?: return out
            for (t in 0 until tabs.length()) {
                val resources = tabs.getJSONObject(t).optJSONArray("resources") ?: continue
                for (r in 0 until resources.length()) {
                    val res = resources.getJSONObject(r)
                    val url = res.optString("url")
                    val name = res.optString("name")
                    // A missing id reads as 0.
                    val id = res.optInt("id")

                    // Resources without a url or a name are dropped, because they could be neither
                    // fetched nor labelled.
                    if (url.isNotEmpty() && name.isNotEmpty())
                        out += SectionInfo(id, name, url)
                }
            }
        } catch (e: Exception) {
            Log.e("MainFragment", "Sections error", e)
        }

        return out
    }
}
