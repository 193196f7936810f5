/*
 * A full-screen TV video player. It reads a source URL and metadata from the launching intent and
 * plays local sources directly in a media3 ExoPlayer, while other sources go through an
 * asynchronous resolve first. It drives an overlay of controls, a quality picker, a download
 * picker with a status strip, and a horizontal recommendations shelf, mostly by D-pad and media
 * keys. All view work runs on the main thread: one main-looper Handler schedules the controls
 * auto-hide, the 500 ms progress refresh and the debounced seek, and activityScope runs network
 * work. onKeyDown routes keys by what is open: an open picker first, then a hidden overlay, then
 * media keys, then focus moves inside the overlay. initializePlayer needs the views bound by
 * initViews and replaces any player built earlier.
 */
package me.norderio.futuba.tv

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.norderio.futuba.tv.ui.settings.SettingsPrefs
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import kotlin.math.max
import kotlin.math.min

/**
 * onPause pauses playback and detaches the download listener, and onResume re-attaches it but
 * restarts progress polling only if the player is playing. onDestroy drops every queued handler
 * callback, cancels the coroutines and releases the player.
 */
class ExoPlayerActivity : FragmentActivity() {

    /**
     * Null until initializePlayer runs and again after onDestroy. Every use goes through a
     * null-safe call, so keys pressed while the first URL is still resolving do nothing to
     * playback.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var controlsOverlay: View
    private lateinit var qualitySidebar: LinearLayout
    private lateinit var qualityList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var miniProgress: ProgressBar

    private lateinit var seekBar: SeekBar
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private lateinit var titleTextView: TextView
    private lateinit var videoMetaText: TextView
    private lateinit var channelRow: LinearLayout
    private lateinit var channelName: TextView
    private lateinit var btnQuality: ImageButton
    private lateinit var btnDownload: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnRewind: ImageButton
    private lateinit var btnForward: ImageButton

    private lateinit var downloadStatusContainer: View
    private lateinit var downloadStatusText: TextView
    private lateinit var downloadStatusProgress: ProgressBar
    private lateinit var downloadQualitySidebar: LinearLayout
    private lateinit var downloadQualityList: RecyclerView
    private lateinit var recommendationsContainer: View
    private lateinit var recommendationsList: RecyclerView
    internal lateinit var recommendationsInfoCard: View
    private lateinit var recommendationsInfoTitle: TextView
    private lateinit var recommendationsInfoDescription: TextView
    private lateinit var recommendationsInfoChannel: TextView

    /**
     * Shared by the auto-hide, progress and seek-debounce runnables. Because they all sit on this
     * one handler, onDestroy can drop every one of them with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }
    /**
     * Reposts itself every PROGRESS_UPDATE_INTERVAL until stopProgressUpdates removes it.
     * onIsPlayingChanged starts and stops it, so it polls only while playback runs.
     * removeCallbacks drops every pending post of this one object, so an extra start is still
     * fully cancelled by one stop.
     */
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)
        }
    }

    /**
     * Set to the local source in onCreate and to the url given to playNewVideo. Download options
     * are built from it, and the download button refuses to act while it is null or empty.
     */
    internal var videoUrl: String? = null
    /**
     * Kept separate from videoUrl: playNewVideo passes its source argument, not the playable url,
     * to loadRecommendations.
     */
    private var sourceUrl: String? = null
    private var videoTitle: String? = null
    private var videoThumb: String? = null
    /**
     * Zero means start from the beginning. The READY branch reads it once and then clears it, and
     * playNewVideo clears it as well.
     */
    private var startPositionMs: Long = 0L
    /**
     * True while the seek bar is dragged or D-pad scrubbing waits for its debounced seek. While it
     * is true, updateProgress leaves the thumb and time label alone so the preview is not
     * overwritten.
     */
    private var isSeeking = false
    /**
     * Target of the pending scrub and the baseline for the next scrub step. It keeps its last
     * value after the seek is done.
     */
    private var pendingSeekPosition = 0L
    private var pendingSeekRunnable: Runnable? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. The Main
     * dispatcher makes every launch resume on the main thread, so results fetched under
     * withContext(Dispatchers.IO) can be written to views directly.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val recommendationsAdapter = RecommendationAdapter { item, index ->
        lastPlayedRecommendationIndex = index
        activityScope.launch { resolveAndPlayRecommendation(item) }
    }
    internal val currentRecommendations = mutableListOf<RecommendationItem>()
    /**
     * -1 means nothing from the shelf has been played yet. playNextRecommendation then starts at
     * index 0.
     */
    private var lastPlayedRecommendationIndex = -1

    /**
     * showRecommendations does nothing until recommendationsReady is true.
     * recommendationsAnimating is set by both the fade-in and the fade-out.
     */
    internal var recommendationsReady = false
    internal var recommendationsExpanded = false
    private var recommendationsAnimating = false

    /**
     * applyQuality turns the height strings into Int with toInt. The first entry has no height and
     * means adaptive selection, and currentQualityIndex starts there.
     */
    private val qualities = listOf(
        QualityOption("Авто", null),
        QualityOption("1080p", "1080"),
        QualityOption("720p", "720"),
        QualityOption("480p", "480"),
        QualityOption("360p", "360"),
        QualityOption("240p", "240")
    )

    private var currentQualityIndex = 0

    /**
     * handleDownloadClick refills this list in place and then notifies the adapter that was built
     * with it.
     */
    private val downloadQualityOptions = mutableListOf<DownloadQualityOption>()
    private val downloadQualityAdapter = DownloadQualityAdapter(downloadQualityOptions) { option ->
        hideDownloadQualitySidebar()
        startDownloadWithOption(option)
    }
    /**
     * Null until a download is started from this screen. While it is null, the listener ignores
     * every update.
     */
    private var currentDownloadTaskId: Long? = null
    /**
     * Only the task with the remembered id is shown. For example, if tasks 3 and 7 arrive and the
     * id is 7, only task 7 changes the status strip. onResume registers this listener, and onPause
     * and onDestroy remove it.
     */
    private val downloadListener = object : AppDownloadManager.Listener {
        override fun onUpdated(tasks: List<AppDownloadManager.Task>) {
            val id = currentDownloadTaskId ?: return
            val task = tasks.firstOrNull { it.id == id } ?: return
            updateDownloadUi(task)
        }
    }

    /**
     * Views are bound and listeners attached before the extras are read, because the title, the
     * channel and the player all write into those views. A missing or empty VIDEO_URL finishes the
     * activity at once. File, content and absolute-path sources play directly; any other source
     * goes to resolveInitialUrl in activityScope.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops the TV from dimming for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_exo_player)

        initViews()
        setupListeners()

        sourceUrl = intent.getStringExtra("VIDEO_URL")
        videoTitle = intent.getStringExtra("VIDEO_TITLE")
        videoThumb = intent.getStringExtra("VIDEO_THUMB")
        startPositionMs = intent.getLongExtra("START_POSITION_MS", 0L)
        val videoChannel = intent.getStringExtra("VIDEO_CHANNEL")

        titleTextView.text = videoTitle ?: ""
        if (!videoChannel.isNullOrEmpty()) {
            channelRow.visibility = View.VISIBLE
            channelName.text = videoChannel
        }

        val source = sourceUrl
        if (!source.isNullOrEmpty()) {
            if (isLocalSource(source)) {
                videoUrl = source
                initializePlayer(source)
            } else {
                activityScope.launch { resolveInitialUrl(source) }
            }
        } else {
            finish()
        }
    }

    /**
     * Binds the views, puts the shelf, the download picker and the download status into a hidden
     * starting state, and attaches a layout manager and adapter to each of the three lists.
     */
    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        controlsOverlay = findViewById(R.id.controls_overlay)
        qualitySidebar = findViewById(R.id.quality_sidebar)
        qualityList = findViewById(R.id.quality_list)
        progressBar = findViewById(R.id.progress_bar)
        miniProgress = findViewById(R.id.mini_progress)

        titleTextView = findViewById(R.id.video_title)
        videoMetaText = findViewById(R.id.video_meta)
        channelRow = findViewById(R.id.channel_row)
        channelName = findViewById(R.id.channel_name)
        currentTimeText = findViewById(R.id.current_time)
        totalTimeText = findViewById(R.id.total_time)
        seekBar = findViewById(R.id.seek_bar)
        btnQuality = findViewById(R.id.btn_quality)
        btnDownload = findViewById(R.id.btn_download)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnRewind = findViewById(R.id.btn_rewind)
        btnForward = findViewById(R.id.btn_forward)
        downloadStatusContainer = findViewById(R.id.download_status_container)
        downloadStatusText = findViewById(R.id.download_status_text)
        downloadStatusProgress = findViewById(R.id.download_status_progress)
        downloadQualitySidebar = findViewById(R.id.download_quality_sidebar)
        downloadQualityList = findViewById(R.id.download_quality_list)
        recommendationsContainer = findViewById(R.id.recommendations_container)
        recommendationsList = findViewById(R.id.recommendations_list)
        recommendationsInfoCard = findViewById(R.id.recommendations_info_card)
        recommendationsInfoTitle = findViewById(R.id.recommendations_info_title)
        recommendationsInfoDescription = findViewById(R.id.recommendations_info_description)
        recommendationsInfoChannel = findViewById(R.id.recommendations_info_channel)

        // Zero alpha and zero offset are the rest state that showRecommendations animates from.
        recommendationsContainer.visibility = View.GONE
        recommendationsContainer.alpha = 0f
        recommendationsContainer.translationY = 0f
        downloadQualitySidebar.visibility = View.GONE
        downloadStatusContainer.visibility = View.GONE

        videoMetaText.text = ""

        qualityList.layoutManager = LinearLayoutManager(this)
        qualityList.adapter = QualityAdapter(qualities, currentQualityIndex) { position ->
            currentQualityIndex = position
            // The player is still null while the first URL resolves. initializePlayer applies
            // currentQualityIndex when it builds the player, so a choice made earlier still takes
            // effect. On a live player, only the track limits change and the player is not
            // prepared again.
            player?.let { applyQuality(it) }
            // Rebinds every row so the selection mark moves to the new entry.
            qualityList.adapter?.notifyDataSetChanged()
            hideQualitySidebar()
            updateMetaText()
            Toast.makeText(this, "Выбрано: ${qualities[position].label}", Toast.LENGTH_SHORT).show()
        }
        recommendationsList.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recommendationsList.adapter = recommendationsAdapter
        downloadQualityList.layoutManager = LinearLayoutManager(this)
        downloadQualityList.adapter = downloadQualityAdapter
    }

    private fun setupListeners() {
        // Every control click also restarts the auto-hide timer, so the overlay stays up while the
        // user is acting on it.
        btnQuality.setOnClickListener {
            toggleQualitySidebar()
            resetControlsTimer()
        }

        // Focus is shown by tint alone: white when focused, grey otherwise. The download button
        // below does the same.
        btnQuality.setOnFocusChangeListener { v, hasFocus ->
            val button = v as? ImageButton ?: return@setOnFocusChangeListener
            button.imageTintList = ColorStateList.valueOf(
                if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
            )
        }

        btnDownload.setOnClickListener {
            handleDownloadClick()
            resetControlsTimer()
        }

        btnDownload.setOnFocusChangeListener { v, hasFocus ->
            val button = v as? ImageButton ?: return@setOnFocusChangeListener
            button.imageTintList = ColorStateList.valueOf(
                if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
            )
        }

        btnPlayPause.setOnClickListener {
            togglePlayPause()
            resetControlsTimer()
        }

        btnRewind.setOnClickListener {
            seekBack()
            resetControlsTimer()
        }

        btnForward.setOnClickListener {
            seekForward()
            resetControlsTimer()
        }

        // The bar uses a 0..1000 scale that is set at READY, and position = duration * progress /
        // 1000. For example, a duration of 600000 ms at progress 250 gives 150000 ms, shown as
        // 2:30. While dragging, only the time label follows; the seek happens on release.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val duration = player?.duration ?: 0L
                    val seekPosition = (duration * progress / 1000)
                    currentTimeText.text = formatTime(seekPosition)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Holding off the auto-hide keeps the overlay from vanishing mid-drag, and
                // isSeeking stops the progress loop from pulling the thumb back.
                isSeeking = true
                handler.removeCallbacks(hideControlsRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                seekBar?.let {
                    val duration = player?.duration ?: 0L
                    val seekPosition = (duration * it.progress / 1000)
                    player?.seekTo(seekPosition)
                }
                resetControlsTimer()
            }
        })

        // Only ACTION_DOWN is handled. Left and Right scrub by SEEK_INCREMENT without seeking at
        // once. Center or Enter commits a pending scrub, or toggles playback when no scrub is
        // pending. Any key that returns false goes on to onKeyDown.
        seekBar.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    scrubBy(-SEEK_INCREMENT)
                    resetControlsTimer()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    scrubBy(SEEK_INCREMENT)
                    resetControlsTimer()
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (isSeeking) {
                        commitPendingSeek()
                    } else {
                        togglePlayPause()
                    }
                    resetControlsTimer()
                    true
                }
                else -> false
            }
        }

        // Maps the focused view back to its adapter position. -1 means no item position was found,
        // and the key is then left unhandled.
        qualityList.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val focusedView = qualityList.findFocus()
                    val position = if (focusedView != null) {
                        qualityList.getChildAdapterPosition(focusedView)
                    } else {
                        -1
                    }
                    if (position != -1) {
                        (qualityList.adapter as? QualityAdapter)?.selectItem(position)
                        true
                    } else false
                }
                else -> false
            }
        }

        // Maps the focused row to a position the same way as the quality list. Here Back and Left
        // also close the picker.
        downloadQualityList.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val focusedView = downloadQualityList.findFocus()
                    val position = if (focusedView != null) {
                        downloadQualityList.getChildAdapterPosition(focusedView)
                    } else {
                        -1
                    }
                    if (position != -1) {
                        downloadQualityAdapter.selectItem(position)
                        true
                    } else false
                }
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    hideDownloadQualitySidebar()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Opening this picker closes the download picker first.
     */
    private fun toggleQualitySidebar() {
        if (qualitySidebar.visibility == View.VISIBLE) {
            hideQualitySidebar()
        } else {
            hideDownloadQualitySidebar()
            showQualitySidebar()
        }
    }

    /**
     * bringToFront puts the sidebar on top of its siblings. The scroll and row focus are posted
     * because the rows are not laid out in the same frame the list turns visible. If no holder
     * exists for the current index, the list keeps the focus that requestFocus gave it.
     */
    private fun showQualitySidebar() {
        qualitySidebar.visibility = View.VISIBLE
        qualitySidebar.bringToFront()
        qualityList.requestFocus()
        handler.post {
            val layoutManager = qualityList.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(currentQualityIndex, 0)
            val holder = qualityList.findViewHolderForAdapterPosition(currentQualityIndex)
            holder?.itemView?.requestFocus()
        }
    }

    /**
     * Focus goes back to the quality button. handleDownloadClick also calls this, so focus moves
     * there when the download options are requested.
     */
    private fun hideQualitySidebar() {
        qualitySidebar.visibility = View.GONE
        btnQuality.requestFocus()
    }

    private fun showDownloadQualitySidebar() {
        downloadQualitySidebar.visibility = View.VISIBLE
        downloadQualitySidebar.bringToFront()
        downloadQualityList.requestFocus()
    }

    /**
     * Focus returns to the download button, so D-pad navigation continues from where the picker
     * was opened.
     */
    private fun hideDownloadQualitySidebar() {
        downloadQualitySidebar.visibility = View.GONE
        btnDownload.requestFocus()
    }

    /**
     * Called from onCreate and from playNewVideo, it releases any previous player before building
     * a new one. Track limits are set before prepare, so the first track selection already
     * respects the chosen quality. The listener is attached to the new instance, and the field
     * points at it only after setup.
     */
    internal fun initializePlayer(url: String) {
        progressBar.visibility = View.VISIBLE

        player?.release()
        player = null

        // The default request properties go on every HTTP request this player makes, including
        // playlist and segment fetches. DefaultDataSource still serves file and content URIs
        // through the same factory.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("exoplayer-rutube")
            .setDefaultRequestProperties(mapOf("Referer" to "https://rutube.ru"))

        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        val newPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        applyQuality(newPlayer)

        playerView.player = newPlayer

        val mediaItem = buildMediaItem(url)

        newPlayer.setMediaItem(mediaItem)
        newPlayer.prepare()
        // Playback starts by itself once buffered, and onIsPlayingChanged then starts the progress
        // loop.
        newPlayer.playWhenReady = true

        newPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        progressBar.visibility = View.VISIBLE
                    }
                    Player.STATE_READY -> {
                        progressBar.visibility = View.GONE
                        val duration = newPlayer.duration
                        totalTimeText.text = formatTime(duration)
                        updateMetaText()
                        // Both bars work in thousandths of the duration, matching the arithmetic
                        // in updateProgress and scrubBy.
                        seekBar.max = 1000
                        miniProgress.max = 1000
                        // The resume offset is applied once, and only when it lies inside the
                        // known duration: every later seek passes through READY again.
                        if (startPositionMs > 0 && startPositionMs < duration) {
                            newPlayer.seekTo(startPositionMs)
                        }
                        startPositionMs = 0L
                    }
                    // With autoplay on and a non-empty shelf, the next item is requested and the
                    // overlay is left as it is. Otherwise the overlay appears. Because of the
                    // short-circuit, playNextRecommendation runs only when autoplay is enabled.
                    Player.STATE_ENDED -> {
                        if (!SettingsPrefs.isAutoplayEnabled(this@ExoPlayerActivity) || !playNextRecommendation()) {
                            showControls()
                        }
                    }
                    else -> {
                        // Covers STATE_IDLE, which the player reaches when stopped or after an
                        // error.
                        progressBar.visibility = View.GONE
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseIcon(isPlaying)
                if (isPlaying) {
                    startProgressUpdates()
                    // Controls shown before playback began get their auto-hide timer now.
                    if (controlsOverlay.visibility == View.VISIBLE) resetControlsTimer()
                } else {
                    stopProgressUpdates()
                }
            }

            // Only logs and hides the spinner. No retry runs and no message is shown to the user.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Ошибка плеера: ${error.message}")
                progressBar.visibility = View.GONE
            }
        })

        player = newPlayer
        // Runs after the field is set. Playback has not started yet, so showControls schedules no
        // hide here.
        showControls()
    }

    /**
     * Holds video tracks to the chosen quality's height; "Авто" (no height) lifts both bounds so
     * the adaptive selection is free again.
     */
    private fun applyQuality(player: Player) {
        // For example, 720p sets the minimum to 0x720 and the maximum to MAX_VALUE x 720, so only
        // tracks exactly 720 pixels tall qualify; a stream without one leaves the pick to the
        // track selector's own fallback. The first entry gives 0 and MAX_VALUE.
        val height = qualities[currentQualityIndex].height?.toInt()
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setMinVideoSize(0, height ?: 0)
            .setMaxVideoSize(Int.MAX_VALUE, height ?: Int.MAX_VALUE)
            .build()
    }

    /**
     * Chooses the MIME type from substrings of the lowercased URL, tried in the order HLS, DASH,
     * Smooth Streaming, and the first match wins. For example, ".../master.m3u8?t=1" is HLS, while
     * ".../clip.mp4" matches nothing and is left to the media source factory to infer from the
     * URI.
     */
    private fun buildMediaItem(url: String): MediaItem {
        val lower = url.lowercase()
        val mimeType = when {
            lower.contains(".m3u8") || lower.contains("m3u8") || lower.contains("playlist") -> {
                MimeTypes.APPLICATION_M3U8
            }
            lower.contains(".mpd") || lower.contains("dash") -> {
                MimeTypes.APPLICATION_MPD
            }
            lower.contains(".ism") || lower.contains("smooth") -> {
                MimeTypes.APPLICATION_SS
            }
            else -> null
        }

        val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(url))
        if (mimeType != null) {
            mediaItemBuilder.setMimeType(mimeType)
        }
        return mediaItemBuilder.build()
    }

    /**
     * Skipped while isSeeking, and also while the duration is not positive (unknown durations are
     * negative), which avoids dividing by zero. Progress is in thousandths: 90000 of 600000 ms
     * gives 150. The meta line is refreshed only while the overlay is visible.
     */
    private fun updateProgress() {
        if (!isSeeking) {
            player?.let {
                val position = it.currentPosition
                val duration = it.duration
                if (duration > 0) {
                    currentTimeText.text = formatTime(position)
                    val progress = ((position * 1000) / duration).toInt()
                    seekBar.progress = progress
                    miniProgress.progress = progress
                    if (controlsOverlay.visibility == View.VISIBLE) {
                        updateMetaText()
                    }
                }
            }
        }
    }

    private fun startProgressUpdates() {
        handler.post(updateProgressRunnable)
    }

    private fun stopProgressUpdates() {
        handler.removeCallbacks(updateProgressRunnable)
    }

    private fun togglePlayPause() {
        // Resuming restarts the auto-hide timer. Pausing leaves the timer alone, because
        // hideControls will not hide while paused.
        player?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                it.play()
                resetControlsTimer()
            }
        }
    }

    private fun seekBack() {
        player?.let {
            // Clamped at 0. The posted refresh shows the new position even while paused, when the
            // progress loop is stopped.
            val newPosition = max(0L, it.currentPosition - SEEK_INCREMENT)
            it.seekTo(newPosition)
            handler.post { updateProgress() }
        }
    }

    private fun seekForward() {
        player?.let {
            // While the duration is unknown (C.TIME_UNSET) there is no end to clamp to.
            val end = if (it.duration == C.TIME_UNSET) Long.MAX_VALUE else it.duration
            val newPosition = min(end, it.currentPosition + SEEK_INCREMENT)
            it.seekTo(newPosition)
            handler.post { updateProgress() }
        }
    }

    /**
     * Negative input, including C.TIME_UNSET, prints 0:00. Hours appear only from one hour on:
     * 59999 ms gives 0:59, and 3725000 ms gives 1:02:05.
     */
    internal fun formatTime(millis: Long): String {
        if (millis < 0) return "0:00"
        val seconds = millis / 1000
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, secs)
        } else {
            "%d:%02d".format(minutes, secs)
        }
    }

    /**
     * Cancels any pending hide. The fade-in runs only when the overlay was hidden or is fading out:
     * starting it replaces a running fade-out, whose end action would hide the overlay again.
     * Repeated calls on shown controls do not restart it. Focus moves to play/pause unless the
     * quality list is open. The auto-hide timer runs only while playing, so paused controls stay up.
     */
    internal fun showControls() {
        handler.removeCallbacks(hideControlsRunnable)
        if (controlsOverlay.visibility != View.VISIBLE) {
            controlsOverlay.visibility = View.VISIBLE
            controlsOverlay.alpha = 0f
            controlsOverlay.translationY = 20f
        }
        if (controlsOverlay.alpha < 1f) {
            controlsOverlay.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .start()
        }
        controlsOverlay.bringToFront()
        miniProgress.visibility = View.GONE

        if (qualitySidebar.visibility != View.VISIBLE) {
            btnPlayPause.requestFocus()
        }

        if (player?.isPlaying == true) {
            resetControlsTimer()
        }
    }

    /**
     * Does nothing while paused, so a paused picture keeps its controls. The same check turns a
     * queued auto-hide into a no-op if playback stopped in the meantime. Hiding also closes the
     * quality picker, collapses the shelf and shows the mini progress bar.
     */
    private fun hideControls() {
        if (player?.isPlaying == true) {
            controlsOverlay.animate()
                .alpha(0f)
                .translationY(20f)
                .setDuration(180)
                .withEndAction { controlsOverlay.visibility = View.GONE }
                .start()
            qualitySidebar.visibility = View.GONE
            miniProgress.visibility = View.VISIBLE
            recommendationsExpanded = false
            hideRecommendations()
        }
    }

    private fun updatePlayPauseIcon(isPlaying: Boolean) {
        val iconRes = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        btnPlayPause.setImageResource(iconRes)
    }

    /**
     * For example, 5400000 ms at 720p gives "1:30:00 • 720p". A duration that is unknown or zero
     * shows only the quality label.
     */
    private fun updateMetaText() {
        val duration = player?.duration ?: 0L
        val qualityLabel = qualities.getOrNull(currentQualityIndex)?.label.orEmpty()
        if (duration > 0L) {
            videoMetaText.text = "${formatTime(duration)} • $qualityLabel"
        } else {
            videoMetaText.text = qualityLabel
        }
    }

    /**
     * Removing before posting keeps a single pending hide, CONTROLS_TIMEOUT after the latest
     * interaction.
     */
    private fun resetControlsTimer() {
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, CONTROLS_TIMEOUT)
    }

    /**
     * An open picker takes keys first: Left and Back close it, Center and Enter pick the focused
     * row, and other keys go to the default handling. With the overlay hidden, a key only reveals
     * it, and Center or Enter also toggles playback. After that come media keys, then navigation
     * inside the overlay.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (qualitySidebar.visibility == View.VISIBLE) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK -> {
                    hideQualitySidebar()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Scans the laid-out children for the one holding focus. Center and Enter
                    // return true even when no row is found, so the key never reaches other
                    // handlers.
                    for (i in 0 until qualityList.childCount) {
                        val child = qualityList.getChildAt(i)
                        if (child.hasFocus() || child.isFocused) {
                            val position = qualityList.getChildAdapterPosition(child)
                            if (position != -1) {
                                (qualityList.adapter as? QualityAdapter)?.selectItem(position)
                            }
                            break
                        }
                    }
                    return true
                }
                else -> return super.onKeyDown(keyCode, event)
            }
        }

        if (downloadQualitySidebar.visibility == View.VISIBLE) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK -> {
                    hideDownloadQualitySidebar()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    for (i in 0 until downloadQualityList.childCount) {
                        val child = downloadQualityList.getChildAt(i)
                        if (child.hasFocus() || child.isFocused) {
                            val position = downloadQualityList.getChildAdapterPosition(child)
                            if (position != -1) {
                                downloadQualityAdapter.selectItem(position)
                            }
                            break
                        }
                    }
                    return true
                }
                else -> return super.onKeyDown(keyCode, event)
            }
        }

        // The first press on a hidden overlay is consumed: arrows neither move focus nor seek, and
        // Back does not leave the screen.
        if (controlsOverlay.visibility != View.VISIBLE) {
            showControls()
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                togglePlayPause()
            }
            return true
        }

        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                showControls()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STOP -> {
                // Stopping ends the screen; onDestroy then releases the player.
                player?.stop()
                finish()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBack()
                showControls()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekForward()
                showControls()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                player?.play()
                showControls()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                player?.pause()
                showControls()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STEP_FORWARD -> {
                seekForward()
                showControls()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> {
                seekBack()
                showControls()
                return true
            }
        }

        when (keyCode) {
            // Closes one layer per press: the quality picker, then the download picker, then the
            // shelf, then the overlay while playing. Only when none of these apply is Back passed
            // to the default handling.
            KeyEvent.KEYCODE_BACK -> {
                if (qualitySidebar.visibility == View.VISIBLE) {
                    hideQualitySidebar()
                    return true
                }
                if (downloadQualitySidebar.visibility == View.VISIBLE) {
                    hideDownloadQualitySidebar()
                    return true
                }
                if (recommendationsContainer.visibility == View.VISIBLE) {
                    recommendationsExpanded = false
                    hideRecommendations()
                    return true
                }
                if (controlsOverlay.visibility == View.VISIBLE && player?.isPlaying == true) {
                    hideControls()
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // The two picker buttons are clicked through performClick. On the seek bar, Center
                // commits a pending scrub or toggles playback. Any other focus toggles playback.
                when (currentFocus?.id) {
                    R.id.btn_quality -> btnQuality.performClick()
                    R.id.btn_download -> btnDownload.performClick()
                    R.id.seek_bar -> {
                        if (isSeeking) {
                            commitPendingSeek()
                        } else {
                            togglePlayPause()
                        }
                    }
                    else -> togglePlayPause()
                }
                resetControlsTimer()
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // From a control button, focus goes to the seek bar. From the seek bar, once
                // recommendations are ready, the shelf is expanded and focused. From other views,
                // an already visible shelf takes focus. In every other case, focus goes to the
                // seek bar.
                val currentId = currentFocus?.id ?: View.NO_ID
                val isControlFocused = currentId == R.id.btn_play_pause ||
                    currentId == R.id.btn_rewind ||
                    currentId == R.id.btn_forward ||
                    currentId == R.id.btn_quality ||
                    currentId == R.id.btn_download

                if (!isControlFocused) {
                    if (currentFocus?.id == R.id.seek_bar && recommendationsReady) {
                        recommendationsExpanded = true
                        showRecommendations()
                        recommendationsList.requestFocus()
                        resetControlsTimer()
                        return true
                    }
                    if (recommendationsReady && recommendationsContainer.visibility == View.VISIBLE) {
                        recommendationsList.requestFocus()
                        resetControlsTimer()
                        return true
                    }
                }
                seekBar.requestFocus()
                resetControlsTimer()
                return true
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                // Leaving the shelf fades it out but does not clear recommendationsExpanded. From
                // the seek bar, focus goes to play/pause; from anywhere else, to the quality
                // button.
                val isRecommendationsFocused = recommendationsList.hasFocus()
                if (isRecommendationsFocused) {
                    seekBar.requestFocus()
                    hideRecommendations()
                } else {
                    val currentId = currentFocus?.id ?: View.NO_ID
                    val isSeekBarFocused = currentId == R.id.seek_bar
                    if (isSeekBarFocused) {
                        btnPlayPause.requestFocus()
                    } else {
                        btnQuality.requestFocus()
                    }
                }
                resetControlsTimer()
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val currentId = currentFocus?.id ?: View.NO_ID
                // On the seek bar, Left scrubs; with nothing focused, it seeks back at once;
                // otherwise the default handling moves focus and the timer is still restarted.
                // Right below mirrors this forward.
                if (currentId == R.id.seek_bar) {
                    scrubBy(-SEEK_INCREMENT)
                } else if (currentFocus == null) {
                    seekBack()
                } else {
                    resetControlsTimer()
                    return super.onKeyDown(keyCode, event)
                }
                resetControlsTimer()
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val currentId = currentFocus?.id ?: View.NO_ID
                if (currentId == R.id.seek_bar) {
                    scrubBy(SEEK_INCREMENT)
                } else if (currentFocus == null) {
                    seekForward()
                } else {
                    resetControlsTimer()
                    return super.onKeyDown(keyCode, event)
                }
                resetControlsTimer()
                return true
            }

            else -> return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Playback is paused when the screen loses the foreground. onResume never calls play, so it
     * stays paused on return.
     */
    override fun onPause() {
        super.onPause()
        player?.pause()
        stopProgressUpdates()
        AppDownloadManager.removeListener(downloadListener)
    }

    override fun onResume() {
        super.onResume()
        if (player?.isPlaying == true) {
            startProgressUpdates()
        }
        AppDownloadManager.addListener(downloadListener)
    }

    /**
     * Queued runnables and coroutines are stopped before the player is released, so none of them
     * acts on a released player afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        activityScope.cancel()
        player?.release()
        player = null
        AppDownloadManager.removeListener(downloadListener)
    }

    /**
     * Moves a preview instead of seeking on each press. Presses build on pendingSeekPosition, and
     * one seek runs SEEK_DEBOUNCE_MS after the last press. For example, at 60000 of 600000 ms,
     * three quick Right presses show 90000 (progress 150) and lead to a single seekTo(90000). The
     * target is clamped to 0..duration, and an unknown or zero duration makes this a no-op.
     */
    private fun scrubBy(deltaMs: Long) {
        player?.let { exoPlayer ->
            val duration = exoPlayer.duration
            if (duration <= 0) return
            val baseline = if (isSeeking) pendingSeekPosition else exoPlayer.currentPosition
            val target = (baseline + deltaMs).coerceIn(0, duration)
            val progress = ((target * 1000) / duration).toInt()
            isSeeking = true
            seekBar.progress = progress
            miniProgress.progress = progress
            currentTimeText.text = formatTime(target)
            schedulePendingSeek(target)
        }
    }

    /**
     * At most one debounced seek is pending, because each call cancels the previous runnable. The
     * runnable reads pendingSeekPosition when it fires, so it always uses the newest target.
     */
    private fun schedulePendingSeek(position: Long) {
        pendingSeekPosition = position
        pendingSeekRunnable?.let { handler.removeCallbacks(it) }
        pendingSeekRunnable = Runnable {
            player?.seekTo(pendingSeekPosition)
            isSeeking = false
            updateProgress()
        }
        handler.postDelayed(pendingSeekRunnable!!, SEEK_DEBOUNCE_MS)
    }

    /**
     * Cancels the debounce and seeks at once. Callers check isSeeking first, since
     * pendingSeekPosition keeps a stale value after a seek is done.
     */
    private fun commitPendingSeek() {
        pendingSeekRunnable?.let { handler.removeCallbacks(it) }
        player?.seekTo(pendingSeekPosition)
        isSeeking = false
        updateProgress()
    }

    /**
     * Switches videos without leaving the screen. The channel row is hidden because no channel is
     * passed in, and the player is rebuilt from url. Recommendations reload only for remote urls
     * with a non-null source. currentQualityIndex is kept, so the new player starts with the same
     * height limit.
     */
    internal fun playNewVideo(url: String, title: String?, source: String?, thumb: String?) {
        // The resume offset belongs to the video the screen was opened with.
        startPositionMs = 0L
        videoUrl = url
        sourceUrl = source
        videoTitle = title
        videoThumb = thumb
        titleTextView.text = title ?: ""
        channelRow.visibility = View.GONE
        initializePlayer(url)
        if (!isLocalSource(url) && source != null) {
            loadRecommendations(source)
        }
    }

    /**
     * loadDownloadOptions runs on the IO dispatcher, and its result is applied on the main thread
     * that activityScope resumes on. An empty result shows a toast and leaves the previous option
     * list untouched.
     */
    private fun handleDownloadClick() {
        val url = videoUrl
        if (url.isNullOrEmpty()) {
            Toast.makeText(this, "Нет ссылки для загрузки", Toast.LENGTH_SHORT).show()
            return
        }
        hideQualitySidebar()
        activityScope.launch {
            val options = withContext(Dispatchers.IO) { loadDownloadOptions(url) }
            if (options.isEmpty()) {
                Toast.makeText(this@ExoPlayerActivity, "Не удалось получить варианты", Toast.LENGTH_SHORT).show()
                return@launch
            }
            downloadQualityOptions.clear()
            downloadQualityOptions.addAll(options)
            downloadQualityAdapter.notifyDataSetChanged()
            showDownloadQualitySidebar()
        }
    }

    /**
     * A blank or missing title is replaced with a fixed name. The task id is remembered so the
     * listener follows only this task, and the current status is drawn right away instead of
     * waiting for the first update.
     */
    private fun startDownloadWithOption(option: DownloadQualityOption) {
        val title = videoTitle?.takeIf { it.isNotBlank() } ?: "video"
        val task = AppDownloadManager.startDownload(
            this,
            title,
            option.url,
            option.isHls,
            option.durationMs,
            videoThumb
        )
        currentDownloadTaskId = task.id
        updateDownloadUi(task)
        Toast.makeText(this, "Загрузка началась (${option.label})", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each handled status makes the strip visible, and nothing here hides it again. In RUNNING, a
     * negative progress means unknown and makes the bar indeterminate. Otherwise the value is
     * shown as a percent and put on the bar as it is, so 42 reads 42%. Any other status changes
     * nothing.
     */
    private fun updateDownloadUi(task: AppDownloadManager.Task) {
        when (task.status) {
            AppDownloadManager.Status.QUEUED -> {
                downloadStatusContainer.visibility = View.VISIBLE
                downloadStatusText.text = "В очереди..."
                downloadStatusProgress.isIndeterminate = true
            }
            AppDownloadManager.Status.RUNNING -> {
                downloadStatusContainer.visibility = View.VISIBLE
                if (task.progress >= 0) {
                    downloadStatusText.text = "Загрузка: ${task.progress}%"
                    downloadStatusProgress.isIndeterminate = false
                    downloadStatusProgress.progress = task.progress
                } else {
                    downloadStatusText.text = "Загрузка..."
                    downloadStatusProgress.isIndeterminate = true
                }
            }
            AppDownloadManager.Status.COMPLETED -> {
                downloadStatusContainer.visibility = View.VISIBLE
                downloadStatusText.text = "Загрузка завершена"
                downloadStatusProgress.isIndeterminate = false
                downloadStatusProgress.progress = 100
            }
            AppDownloadManager.Status.FAILED -> {
                downloadStatusContainer.visibility = View.VISIBLE
                downloadStatusText.text = "Ошибка загрузки"
                downloadStatusProgress.isIndeterminate = false
                downloadStatusProgress.progress = 0
            }
            AppDownloadManager.Status.CANCELED -> {
                downloadStatusContainer.visibility = View.VISIBLE
                downloadStatusText.text = "Загрузка отменена"
                downloadStatusProgress.isIndeterminate = false
                downloadStatusProgress.progress = 0
            }
            else -> {}
        }
    }

    /**
     * Returns one of three results. A URL without ".m3u8" gives one non-HLS option with duration
     * -1. An HLS URL whose playlist cannot be fetched gives an empty list. A master playlist gives
     * one option per variant, and a media playlist gives one HLS option timed from its segments.
     */
    internal suspend fun buildDownloadOptions(url: String): List<DownloadQualityOption> {
        if (!url.contains(".m3u8")) {
            return listOf(DownloadQualityOption("Оригинал", url, false, -1L))
        }
        val playlist = RutubeApi.fetchUrl(url) ?: return emptyList()
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            return parseMasterPlaylist(url, playlist)
        }
        val durationMs = parseMediaDuration(playlist)
        return listOf(DownloadQualityOption("Оригинал", url, true, durationMs))
    }

    /**
     * Walks the lines once; each stream tag uses up the next URI line, which is resolved against
     * the master URL. Each variant playlist is fetched in turn to read its duration, so n variants
     * cost n requests in sequence. A repeated URI keeps its first entry. The label comes from
     * RESOLUTION (1280x720 gives 720p), else from BANDWIDTH (2500000 gives 2500 kbps), else a
     * generic name.
     */
    private suspend fun parseMasterPlaylist(baseUrl: String, playlist: String): List<DownloadQualityOption> {
        val lines = playlist.lines()
        val options = LinkedHashMap<String, DownloadQualityOption>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val attributes = parseAttributes(line.substringAfter(":"))
                // The variant URI is the next line that is neither blank nor a tag
                var variantUrl: String? = null
                while (++i < lines.size) {
                    val candidate = lines[i].trim()
                    if (candidate.isNotEmpty() && !candidate.startsWith("#")) {
                        variantUrl = candidate
                        break
                    }
                }
                if (variantUrl != null) {
                    val resolved = resolveUrl(baseUrl, variantUrl)
                    val height = attributes["RESOLUTION"]?.substringAfter("x")?.toIntOrNull()
                    val bandwidth = attributes["BANDWIDTH"]?.toLongOrNull()
                    val label = when {
                        height != null -> "${height}p"
                        bandwidth != null -> "${bandwidth / 1000} kbps"
                        else -> "Вариант"
                    }
                    val durationMs = fetchMediaDuration(resolved)
                    options.putIfAbsent(resolved, DownloadQualityOption(label, resolved, true, durationMs))
                }
            }
            // Steps past the URI line consumed above. When no URI followed the tag, i has already
            // reached the end and the loop exits.
            i++
        }
        // The comparators decide the order, not the playlist's own order.
        return options.values.sortedWith(
            LabelTieBreaker(HeightDescendingComparator(this))
        )
    }

    private suspend fun fetchMediaDuration(url: String): Long {
        // An unreachable variant gets -1 instead of failing the whole list.
        val playlist = RutubeApi.fetchUrl(url) ?: return -1L
        return parseMediaDuration(playlist)
    }

    // Duration is known only for finished (VOD) playlists
    private fun parseMediaDuration(playlist: String): Long {
        // -1 marks an unknown duration, the same value fetchMediaDuration returns on failure.
        if (!playlist.contains("#EXT-X-ENDLIST")) return -1L
        var totalSeconds = 0.0
        for (rawLine in playlist.lines()) {
            val line = rawLine.trim()
            // Each segment's #EXTINF length is summed, and an unparseable one counts as 0. For
            // example, 100 segments of 6.006 give 600.6 s, which is 600600 ms.
            if (line.startsWith("#EXTINF:")) {
                totalSeconds += line.substringAfter("#EXTINF:").substringBefore(",").toDoubleOrNull() ?: 0.0
            }
        }
        return (totalSeconds * 1000).toLong()
    }

    /**
     * Splits on commas and keeps only pairs whose '=' is neither the first nor the last character.
     * Quotes around a value are stripped, and a later duplicate key overwrites an earlier one. For
     * example, BANDWIDTH=2500000,RESOLUTION=1280x720 gives both keys.
     */
    private fun parseAttributes(line: String): Map<String, String> {
        val attributes = LinkedHashMap<String, String>()
        for (part in line.split(",")) {
            val index = part.indexOf("=")
            if (index > 0 && index < part.length - 1) {
                val key = part.substring(0, index).trim()
                val value = part.substring(index + 1).trim().trim('"')
                attributes[key] = value
            }
        }
        return attributes
    }

    /**
     * Absolute URIs come back unchanged, and relative ones resolve against the base's directory:
     * base a/b/master.m3u8 with 720/i.m3u8 gives a/b/720/i.m3u8. A base that URI rejects leaves
     * the relative string as it is.
     */
    private fun resolveUrl(baseUrl: String, relative: String): String {
        return try {
            URI(baseUrl).resolve(relative).toString()
        } catch (e: Exception) {
            relative
        }
    }

    /**
     * For example, "720p" gives 720, while a label such as "2500 kbps" gives -1.
     */
    internal fun parseHeight(label: String): Int {
        return label.removeSuffix("p").toIntOrNull() ?: -1
    }

    /**
     * file and content URIs and bare absolute paths count as local. onCreate plays them without
     * resolving, and playNewVideo loads no recommendations for them.
     */
    private fun isLocalSource(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "file" || uri.scheme == "content" || url.startsWith("/")
    }

    /**
     * Without a video id in the URL the shelf is reset. The shelf is enabled only when at least
     * one item came back.
     */
    internal fun loadRecommendations(url: String) {
        activityScope.launch { runRecommendationsLoad(url) }
    }

    /**
     * Null meta hides the card. A blank fetched title falls back to the current video title, and
     * the description and channel lines are hidden when they are empty after trimming.
     */
    internal fun updateRecommendationsInfo(meta: VideoMeta?) {
        if (meta == null) {
            recommendationsInfoCard.visibility = View.GONE
            return
        }
        val title = meta.title.takeIf { it.isNotBlank() } ?: videoTitle ?: ""
        val description = meta.description.trim()
        val channel = meta.channel.trim()
        recommendationsInfoTitle.text = title
        recommendationsInfoDescription.text = description
        recommendationsInfoDescription.visibility = if (description.isNotEmpty()) View.VISIBLE else View.GONE
        recommendationsInfoChannel.text = channel
        recommendationsInfoChannel.visibility = if (channel.isNotEmpty()) View.VISIBLE else View.GONE
        recommendationsInfoCard.visibility = View.VISIBLE
    }

    /**
     * fetchUrl returns its result directly, so this call runs on the caller's thread. A null
     * response, any exception or invalid JSON yields null. optString gives empty strings for
     * absent fields, and a missing author gives an empty channel.
     */
    internal fun fetchVideoMeta(videoId: String): VideoMeta? {
        try {
            val response = RutubeApi.fetchUrl("https://rutube.ru/api/play/options/$videoId")
            val json = if (response != null) JSONObject(response) else null
            if (json != null) {
                val title = json.optString("title")
                val description = json.optString("description")
                val channel = json.optJSONObject("author")?.optString("name") ?: ""
                return VideoMeta(title, description, channel)
            }
        } catch (e: Exception) {
            // Metadata is optional; fall through to null
        }
        return null
    }

    /**
     * Ignored while either shelf fade is running. The slide starts 35% of the container height
     * below its place (a 400 px shelf starts 140 px down), and an unmeasured height of 0 counts as
     * 1.
     */
    internal fun showRecommendations() {
        if (!recommendationsReady || recommendationsAnimating) return
        recommendationsAnimating = true
        recommendationsContainer.visibility = View.VISIBLE
        recommendationsContainer.animate().cancel()
        recommendationsContainer.alpha = 0f
        recommendationsContainer.translationY = recommendationsContainer.height.coerceAtLeast(1) * 0.35f
        recommendationsContainer.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(220)
            .withEndAction { recommendationsAnimating = false }
            .start()
    }

    /**
     * Cancels any running fade first. A visible shelf fades down by 25% of its height and turns
     * GONE only when the fade ends; immediate=true, or a shelf that is already hidden, resets
     * alpha, offset and visibility at once. recommendationsExpanded is left to the callers.
     */
    internal fun hideRecommendations(immediate: Boolean = false) {
        recommendationsContainer.animate().cancel()
        if (!immediate && recommendationsContainer.visibility == View.VISIBLE) {
            recommendationsAnimating = true
            recommendationsContainer.animate()
                .alpha(0f)
                .translationY(recommendationsContainer.height.coerceAtLeast(1) * 0.25f)
                .setDuration(180)
                .withEndAction {
                    recommendationsAnimating = false
                    recommendationsContainer.visibility = View.GONE
                }
                .start()
            return
        }
        recommendationsAnimating = false
        recommendationsContainer.alpha = 0f
        recommendationsContainer.translationY = 0f
        recommendationsContainer.visibility = View.GONE
    }

    /**
     * Continues after the last played index and wraps around, and an unset or out-of-range index
     * restarts at 0. For example, with 5 items and last index 4, the next index is 0. The index is
     * stored before the resolve runs. The true result means playback was requested, not that it
     * started.
     */
    private fun playNextRecommendation(): Boolean {
        if (currentRecommendations.isEmpty()) return false
        val size = currentRecommendations.size
        val lastIndex = lastPlayedRecommendationIndex
        val nextIndex = if (lastIndex >= 0 && lastIndex < size) {
            (lastIndex + 1) % currentRecommendations.size
        } else {
            0
        }
        val item = currentRecommendations[nextIndex]
        lastPlayedRecommendationIndex = nextIndex
        activityScope.launch { resolveAndPlayNext(item) }
        return true
    }

    /**
     * Items without a "video" object are skipped, and missing fields become empty strings. A null
     * response gives an empty list. Any network or JSON error, including a body that is not an
     * array, also gives an empty list.
     */
    internal fun fetchRecommendations(videoId: String): List<RecommendationItem> {
        return try {
            val response = RutubeApi.fetchUrl("https://rutube.ru/api/video/recommendation/$videoId/?client=wdp")
            val items = mutableListOf<RecommendationItem>()
            if (response != null) {
                val array = JSONArray(response)
                for (i in 0 until array.length()) {
                    val video = array.getJSONObject(i).optJSONObject("video") ?: continue
                    items.add(
                        RecommendationItem(
                            video.optString("id"),
                            video.optString("title"),
                            video.optString("thumbnail_url"),
                            video.optString("video_url")
                        )
                    )
                }
            }
            items
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * All times are in milliseconds. SEEK_INCREMENT is shared by the seek buttons, the media keys
     * and D-pad scrubbing.
     */
    companion object {
        private const val CONTROLS_TIMEOUT = 4000L
        private const val PROGRESS_UPDATE_INTERVAL = 500L
        private const val SEEK_DEBOUNCE_MS = 300L
        private const val SEEK_INCREMENT = 10000L
        private const val TAG = "ExoPlayerActivity"
    }
}
