/*
 * Shows a details screen for one video: a full-width overview row with a play action, followed by
 * a recommendations row loaded over the network. onCreate reads the Movie from the activity intent
 * and builds the presenters and the overview row. onViewCreated starts the data load, which
 * fetches the play-options JSON, rewrites the movie's title, description and studio, then fetches
 * recommendations and swaps in a fresh row. Clicking a recommendation makes it the selected movie
 * and repeats that load, while the play action resolves a stream URL and hands it to the player
 * activity.
 */
package me.norderio.futuba.tv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.DetailsSupportFragmentBackgroundController
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import me.norderio.futuba.tv.playback.RutubeResolver

class VideoDetailsFragment : DetailsSupportFragment() {
    /**
     * Created in onCreate; updateImages sets its coverBitmap once the background bitmap arrives.
     */
    private lateinit var mDetailsBackground: DetailsSupportFragmentBackgroundController
    private lateinit var mPresenterSelector: ClassPresenterSelector
    private lateinit var mAdapter: ArrayObjectAdapter
    /**
     * Set from the intent in onCreate and replaced when a recommendation card is clicked;
     * updateMovieFromApi changes its title, description and studio in place.
     */
    private var mSelectedMovie: Movie? = null
    /**
     * Built in setupRows and added first to mAdapter, so it stays at index 0, which is the only
     * index updateMovieFromApi notifies.
     */
    lateinit var mDetailsRow: DetailsOverviewRow
    // The latest data or recommendations load; a newer load cancels it, so stale data never lands.
    private var loadJob: Job? = null

    /**
     * Holds the fields read from one recommendation item before they are turned into a Movie card.
     */
    data class VideoRecommendation(
        val id: String,
        val title: String,
        val thumbnailUrl: String,
        val videoUrl: String
    )

    companion object {
        private const val TAG = "VideoDetailsFragment"
        /**
         * Matched against the clicked action's id; any other id only shows a toast with the action
         * text.
         */
        private const val ACTION_PLAY = 1L
        /**
         * Sizes in dp, converted to pixels in updateImages; at density 2.0 the 300 x 450 thumbnail
         * loads as 600 x 900 pixels.
         */
        private const val DETAIL_THUMB_WIDTH = 300
        private const val DETAIL_THUMB_HEIGHT = 450
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDetailsBackground = DetailsSupportFragmentBackgroundController(this)
        mSelectedMovie = activity?.intent?.getParcelableExtra(DetailsActivity.MOVIE)

        // With no movie, the main activity is started and setup is skipped, so mAdapter and
        // mDetailsRow are never built.
        if (mSelectedMovie == null) {
            startActivity(Intent(requireContext(), MainActivity::class.java))
            return
        }

        // setupPresenter must run first because setupRows adds the details row to mAdapter, which
        // setupPresenter creates.
        setupPresenter()
        setupRows()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The load runs in viewLifecycleOwner's scope, which only exists once the view is created,
        // so it starts here rather than in onCreate.
        loadVideoData()

        // Clicking a recommendation card makes it the current movie, shown in the details row, and
        // reloads data. The inequality check keeps the same card from reloading again.
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item is Movie && item != mSelectedMovie) {
                mSelectedMovie = item
                mDetailsRow.item = item
                loadVideoData()
            }
        }
    }

    private fun setupPresenter() {
        mPresenterSelector = ClassPresenterSelector()

        val detailsPresenter = DetailsDescriptionPresenter()
        // DetailsDescriptionPresenter draws the movie's text inside the full-width overview row.
        val rowPresenter = FullWidthDetailsOverviewRowPresenter(detailsPresenter)
        rowPresenter.backgroundColor = ContextCompat.getColor(requireContext(), R.color.default_background)
        rowPresenter.actionsBackgroundColor = ContextCompat.getColor(requireContext(), R.color.selected_background)

        // The helper links the overview row's image to the shared-element enter transition named
        // by DetailsActivity.SHARED_ELEMENT_NAME.
        val helper = FullWidthDetailsOverviewSharedElementHelper()
        helper.setSharedElementEnterTransition(activity, DetailsActivity.SHARED_ELEMENT_NAME)
        rowPresenter.setListener(helper)
        rowPresenter.isParticipatingEntranceTransition = true
        rowPresenter.setOnActionClickedListener { action ->
            if (action.id == ACTION_PLAY) {
                playVideo()
            } else {
                Toast.makeText(context, action.toString(), Toast.LENGTH_SHORT).show()
            }
        }
        // The selector picks a presenter by row class: the overview row gets the full-width
        // presenter and recommendation rows get a ListRowPresenter.
        mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
        mPresenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())

        mAdapter = ArrayObjectAdapter(mPresenterSelector)
        adapter = mAdapter
    }

    private fun setupRows() {
        mDetailsRow = DetailsOverviewRow(mSelectedMovie)
        // A placeholder drawable stays in the row until the Glide load in updateImages replaces
        // it.
        mDetailsRow.imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.default_background)

        val actionAdapter = ArrayObjectAdapter()
        // The play action uses the default background drawable as its icon.
        actionAdapter.add(Action(ACTION_PLAY, "СМОТРЕТЬ", null, ContextCompat.getDrawable(requireContext(), R.drawable.default_background)))
        mDetailsRow.actionsAdapter = actionAdapter

        mAdapter.add(mDetailsRow)
        // Called after the row is added so the Glide callbacks find mDetailsRow already
        // initialized.
        updateImages()
    }

    private fun loadVideoData() {
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            // A movie without a video URL ends the load quietly, leaving the row as it is.
            val videoUrl = mSelectedMovie?.videoUrl ?: return@launch
            val videoId = extractVideoId(videoUrl)
            if (videoId.isNullOrEmpty()) {
                Log.w(TAG, "Could not extract video ID from URL: $videoUrl")
                return@launch
            }

            try {
                // Both the request and JSON parsing run on the IO dispatcher; a null response
                // leaves json null, so nothing is updated and no recommendations are fetched.
                val json = withContext(Dispatchers.IO) {
                    RutubeApi.fetchUrl("https://rutube.ru/api/play/options/$videoId")?.let { JSONObject(it) }
                }

                json?.let {
                    updateMovieFromApi(it)
                    // setupRelatedRow stores its own job in loadJob, so a later click cancels the
                    // recommendations fetch rather than this finished outer coroutine.
                    setupRelatedRow(videoId)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Data load error", e)
            }
        }
    }

    // Accepts a page URL with "video/<id>", a stream URL containing a 32-char hex id, or a bare hex id.
    private fun extractVideoId(url: String): String? {
        return when {
            url.contains("video/") -> {
                val path = url.trimEnd('/')
                val afterVideo = path.substringAfter("video/")
                val beforeSlash = afterVideo.substringBefore("/")
                // A URL ending right after "video/" leaves an empty segment, which yields null.
                if (beforeSlash.isNotEmpty()) beforeSlash else null
            }
            url.contains(".m3u8") || url.contains("video_balancer") -> {
                // The first slash followed by 32 lowercase hex characters is taken; uppercase hex
                // does not match.
                Regex("/([a-f0-9]{32})").find(url)?.groupValues?.get(1)
            }
            // A bare id must be exactly 32 lowercase hex characters with nothing around it.
            url.matches(Regex("^[a-f0-9]{32}$")) -> url
            else -> null
        }
    }

    private fun updateMovieFromApi(json: JSONObject) {
        // optString returns an empty string for a missing key, so a response without a title
        // blanks the shown title.
        val title = json.optString("title")
        val description = json.optString("description")
        // studio becomes null when the response has no "author" object.
        val studio = json.optJSONObject("author")?.optString("name")

        mSelectedMovie?.apply {
            this.title = title
            this.description = description
            this.studio = studio
        }

        // Rebinds only the details row so its presenter reads the updated movie fields.
        mAdapter.notifyArrayItemRangeChanged(0, 1)
    }

    private fun setupRelatedRow(videoId: String) {
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val recommendations = withContext(Dispatchers.IO) {
                fetchRecommendations(videoId)
            }

            val recommendationsHeader = "РЕКОМЕНДАЦИИ"
            // The old recommendations row is found by header text and removed, so picking a
            // card replaces the row instead of stacking another.
            val recommendationsIndex = (0 until mAdapter.size()).firstOrNull { i ->
                (mAdapter.get(i) as? ListRow)?.headerItem?.name == recommendationsHeader
            } ?: -1

            if (recommendationsIndex != -1) {
                mAdapter.removeItems(recommendationsIndex, 1)
            }

            // If the new list is empty, the old row is still removed and no row replaces it.
            if (recommendations.isNotEmpty()) {
                val listRowAdapter = ArrayObjectAdapter(CardPresenter())
                
                recommendations.forEach { video ->
                    val movie = Movie(
                        id = video.id.hashCode(),
                        title = video.title,
                        cardImageUrl = video.thumbnailUrl,
                        videoUrl = video.videoUrl
                    )
                    listRowAdapter.add(movie)
                }

                val header = HeaderItem(0, recommendationsHeader)
                // The row is appended after the details row and any other rows already in
                // mAdapter.
                mAdapter.add(ListRow(header, listRowAdapter))
            }
        }
    }

    private fun playVideo() {
        viewLifecycleOwner.lifecycleScope.launch {
            val videoUrl = mSelectedMovie?.videoUrl ?: return@launch
            // An HLS URL is played as is, without asking the resolver for a stream.
            if (videoUrl.contains(".m3u8")) {
                startPlayer(videoUrl)
                return@launch
            }

            val videoId = extractVideoId(videoUrl)
            if (videoId.isNullOrEmpty()) {
                Toast.makeText(requireContext(), "Ошибка: не удалось определить ID видео", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // The play options' "m3u8" entry is preferred over "default"; a body that is not JSON
            // (an error page) counts as no stream.
            val streamUrl = RutubeResolver.buildVideoUrl(videoId)

            // A null or empty result from the resolver shows an error toast instead of opening the
            // player.
            if (!streamUrl.isNullOrEmpty()) {
                startPlayer(streamUrl)
            } else {
                Toast.makeText(requireContext(), "Ошибка: поток не найден", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startPlayer(url: String) {
        val intent = Intent(requireContext(), ExoPlayerActivity::class.java)
        // The player activity receives the stream URL, the current title and the card image URL as
        // extras under these keys.
        intent.putExtra("VIDEO_URL", url)
        intent.putExtra("VIDEO_TITLE", mSelectedMovie?.title)
        intent.putExtra("VIDEO_THUMB", mSelectedMovie?.cardImageUrl)
        startActivity(intent)
    }

    private fun updateImages() {
        val backgroundUrl = mSelectedMovie?.backgroundImageUrl
        // The background is loaded when the URL is null or does not end in ".webp"; WebP
        // backgrounds are not loaded.
        if (backgroundUrl == null || !backgroundUrl.endsWith(".webp")) {
            Glide.with(requireContext())
                .asBitmap()
                .load(mSelectedMovie?.backgroundImageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The loaded bitmap becomes the cover image of the details background.
                        mDetailsBackground.coverBitmap = resource
                    }
                    // Nothing is done on clear, so the last cover bitmap stays set.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }

        val width = convertDpToPixel(requireContext(), DETAIL_THUMB_WIDTH)
        val height = convertDpToPixel(requireContext(), DETAIL_THUMB_HEIGHT)

        Glide.with(requireContext())
            .load(mSelectedMovie?.cardImageUrl)
            .centerCrop()
            .into(object : CustomTarget<Drawable>(width, height) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // Replaces the placeholder drawable set in setupRows.
                    mDetailsRow.imageDrawable = resource
                }
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private suspend fun fetchRecommendations(videoId: String): List<VideoRecommendation> {
        return try {
            // Called on the IO dispatcher from setupRelatedRow.
            val response = RutubeApi.fetchUrl("https://rutube.ru/api/video/recommendation/$videoId/?client=wdp")
            val recommendations = mutableListOf<VideoRecommendation>()
            if (response != null) {
                // The body must be a top-level JSON array; any parse error falls to the catch and
                // yields an empty list.
                val jsonArray = JSONArray(response)
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    val video = item.optJSONObject("video")

                    // Items without a "video" object are skipped, so the list can be shorter than
                    // the array.
                    if (video != null) {
                        recommendations.add(
                            VideoRecommendation(
                                id = video.optString("id"),
                                title = video.optString("title"),
                                thumbnailUrl = video.optString("thumbnail_url"),
                                videoUrl = video.optString("video_url")
                            )
                        )
                    }
                }
            }
            recommendations
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // The product is truncated, so 300 dp at density 2.625 gives 787.5, which becomes 787
        // pixels.
        return (dp.toFloat() * density).toInt()
    }
}
