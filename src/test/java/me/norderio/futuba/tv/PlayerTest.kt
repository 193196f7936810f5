/*
 * Drives ExoPlayerActivity under Robolectric with media served by the process StandIn starts.
 * launch puts VIDEO_URL and any extras into an Intent, builds and resumes the activity, and
 * records its controller so tearDown can pause, stop and destroy it. The extension helpers read
 * views, send key-down events and clicks, and poll through waitUntil, because loading, playback
 * state and debounced seeks settle only after later looper turns. tearDown also drops every
 * AppDownloadManager task, so a download from one test cannot become the single task another test
 * expects. The last test builds the activity without setup and calls buildDownloadOptions and
 * formatTime directly.
 */
package me.norderio.futuba.tv

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.norderio.futuba.tv.ui.settings.SettingsPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds every controller built by launch so that tearDown can take each activity through
     * pause, stop and destroy in that lifecycle order.
     */
    private val controllers = mutableListOf<ActivityController<ExoPlayerActivity>>()
    private lateinit var base: String

    private val kavkaz = "a1c4e2f0b3d5968712345678abcdef01" // 12 s, 720/360; recommends Altai first
    private val altai = "3b7dc9a2e4f1068b9c2d3e4f5a6b7c02"  // 8 s; recommends Kavkaz, then City Lights
    private val city = "d94f2a1b6c3e5d7f8091a2b3c4d5e603"   // 10 s
    private val live = "e2a85c3d7f9b1e0d2c4f6a8b0d1e2f04"   // 20 s

    @Before fun setUp() {
        base = StandIn.start()
    }

    @After fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // Leaves no download tasks behind, because the page-URL test reads
        // AppDownloadManager.tasks.single().
        AppDownloadManager.tasks.forEach { AppDownloadManager.removeTask(it) }
    }

    private fun launch(url: String, extras: Intent.() -> Unit = {}): ExoPlayerActivity {
        val intent = Intent(app, ExoPlayerActivity::class.java).putExtra("VIDEO_URL", url).apply(extras)
        // setup() runs the activity through create, start and resume before get() returns it, so
        // the player and views are ready when the test reads them.
        return Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).also { controllers += it }.setup().get()
    }

    /**
     * The !! makes a missing view id fail at once with an exception instead of letting a null
     * reach the assertion.
     */
    private fun <T : View> ExoPlayerActivity.v(id: Int): T = findViewById<T>(id)!!
    private fun ExoPlayerActivity.player() = v<PlayerView>(R.id.player_view).player
    private fun ExoPlayerActivity.uri() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun ExoPlayerActivity.text(id: Int) = v<TextView>(id).text.toString()
    private fun ExoPlayerActivity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * Only the ACTION_DOWN half of a key press is sent, so everything tested through key() has to
     * react to key-down events.
     */
    private fun ExoPlayerActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun ExoPlayerActivity.click(id: Int) = v<View>(id).performClick()

    /** Robolectric's Activity.getCurrentFocus answers what the test sets. */
    private fun ExoPlayerActivity.focus(id: Int) = v<View>(id).let { it.requestFocus(); shadowOf(this).setCurrentFocus(it) }

    private fun ExoPlayerActivity.rows(id: Int): RecyclerView {
        val list = v<RecyclerView>(id)
        // A RecyclerView binds its rows only on a layout pass, and
        // findViewHolderForAdapterPosition returns null before that, so the helper waits for
        // children and for no pending layout.
        waitUntil { list.childCount > 0 && !list.isLayoutRequested }
        return list
    }

    private fun ExoPlayerActivity.playing() = waitPlaying(player()!!)

    @Test fun localFilePlaysWithControlsScrubAndQuality() {
        // Copies the 20 s mp3 from the service into a temp file, so the activity receives a plain
        // file path rather than an http URL.
        val mp3 = File.createTempFile("live", ".mp3").apply { writeBytes(URL("$base/media/$live.mp3").readBytes()) }
        val activity = launch(mp3.absolutePath) {
            putExtra("VIDEO_TITLE", "Утренний эфир")
            putExtra("VIDEO_CHANNEL", "Студия Пять")
            putExtra("START_POSITION_MS", 5000L)
        }
        val player = activity.playing()
        assertEquals("Студия Пять", activity.text(R.id.channel_name))
        // A total of 20 s shows as 0:20, and the meta line joins that duration with the Auto
        // label, since no quality has been picked yet.
        assertEquals("0:20", activity.text(R.id.total_time))
        assertEquals("0:20 • Авто", activity.text(R.id.video_meta))

        // Playing from the start offset, the controls hide by themselves; the first key only shows them.
        waitUntil { !activity.shown(R.id.controls_overlay) }
        // With START_POSITION_MS set to 5000, playback starts at 5 s, so once it is running the
        // position is already past that mark.
        assertTrue(player.currentPosition > 5000)
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(activity.shown(R.id.controls_overlay))
        activity.click(R.id.btn_play_pause)
        // Pausing first keeps the position still while the seek bar is scrubbed.
        assertFalse(player.isPlaying)

        // Scrubbing back past the start stops at 0; Enter seeks at once.
        activity.focus(R.id.seek_bar)
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Starting from just over 5 s, the second step back cannot go below zero, so the label
        // stops at 0:00.
        assertEquals("0:00", activity.text(R.id.current_time))
        activity.key(KeyEvent.KEYCODE_ENTER)
        assertEquals(0L, player.currentPosition)

        activity.click(R.id.btn_forward)
        waitUntil { player.playbackState == Player.STATE_READY }
        // Forward from 0 lands exactly on 10 000 ms, a 10 s jump. The test waits for STATE_READY
        // because the player buffers again after a seek.
        assertEquals(10_000L, player.currentPosition)
        assertEquals("0:10", activity.text(R.id.current_time))
        activity.click(R.id.btn_rewind)
        waitUntil { player.playbackState == Player.STATE_READY }
        // Rewind from 10 s returns to 0, the same 10 s step in the other direction.
        assertEquals(0L, player.currentPosition)
        activity.click(R.id.btn_play_pause)
        waitUntil { player.isPlaying }

        // Two presses add up and seek once, after the debounce: from near 0 they reach the end.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("0:20", activity.text(R.id.current_time))
        // Read at once, the player is still near the start: the 0:20 label shows only the target
        // the debounced seek will use.
        assertTrue(player.currentPosition < 10_000)
        waitUntil { player.playbackState == Player.STATE_ENDED }

        activity.click(R.id.btn_quality)
        // Row 2 is the 720p entry, as the meta line checked next confirms.
        activity.rows(R.id.quality_list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("0:20 • 720p", activity.text(R.id.video_meta))
        // Picking 720p sets both the minimum and the maximum video height to 720, which pins that
        // single height.
        assertEquals(listOf(720, 720), player.trackSelectionParameters.let { listOf(it.minVideoHeight, it.maxVideoHeight) })
        assertFalse(activity.shown(R.id.quality_sidebar))
        activity.click(R.id.btn_quality)
        val checks = activity.rows(R.id.quality_list).let { list ->
            (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.quality_check)!!.visibility }
        }
        // After reopening the sidebar, only the third row has its check visible, so the choice
        // stays in place between openings.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), checks)
    }

    @Test fun pageUrlResolvesWithDownloadsRecommendationsAndAutoplay() {
        val unknown = launch("$base/video/${"0".repeat(32)}/")
        // When the page URL cannot be resolved, the activity shows a toast and finishes itself.
        // The test polls isFinishing because that happens only after launch has returned.
        waitUntil { unknown.isFinishing }
        assertEquals("Не удалось открыть видео", ShadowToast.getTextOfLatestToast())

        val activity = launch("https://rutube.ru/video/$kavkaz/") {
            putExtra("VIDEO_TITLE", "Горы Кавказа")
            putExtra("VIDEO_THUMB", "$base/thumb/$kavkaz.png")
        }
        // The player is null until the page URL has been resolved, so the URI is read only once
        // the player exists.
        waitUntil { activity.player() != null }
        // The public page URL ends up as the master playlist on the local base, because
        // StandIn.start set RutubeApi's base URL property.
        assertEquals("$base/hls/$kavkaz/master.m3u8", activity.uri())
        activity.playing()
        waitUntil { activity.text(R.id.recommendations_info_title) == "Горы Кавказа" }
        assertEquals("Анна Петрова", activity.text(R.id.recommendations_info_channel))

        // The master lists 720 twice: each variant once, tallest first; the status line follows the task.
        activity.click(R.id.btn_download)
        val variants = activity.rows(R.id.download_quality_list)
        assertEquals(listOf("720p", "360p"), (0 until variants.childCount).map {
            variants.getChildAt(it).findViewById<TextView>(R.id.quality_label)!!.text.toString()
        })
        // Row 1 is 360p, the second entry of the list just read.
        variants.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { activity.text(R.id.download_status_text) == "Загрузка завершена" }
        val task = AppDownloadManager.tasks.single()
        // The task takes its title and thumbnail from the launch extras and its URL from the
        // chosen variant's own media playlist.
        assertEquals(listOf("Горы Кавказа", "$base/hls/$kavkaz/360/index.m3u8", "$base/thumb/$kavkaz.png"),
            listOf(task.title, task.url, task.thumbnailUrl))
        // 12 000 ms matches the 12 s length of this clip.
        assertEquals(12_000L, task.durationMs)

        // Down from the seek bar opens the shelf; a pick plays it.
        activity.focus(R.id.seek_bar)
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // Row 0 is the Altai clip, the first entry in this clip's recommendations according to the
        // note on kavkaz.
        activity.rows(R.id.recommendations_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { activity.uri() == "$base/hls/$altai/master.m3u8" }
        assertEquals("Горы и озёра Алтая", activity.text(R.id.video_title))
        waitUntil { activity.text(R.id.recommendations_info_title) == "Горы и озёра Алтая" }

        // At the end, autoplay plays the next recommendation; without autoplay the controls come back.
        SettingsPrefs.setAutoplayEnabled(app, true)
        activity.playing().let { it.seekTo(it.duration - 300) }
        // The note on altai lists Kavkaz before City Lights, yet autoplay lands on City Lights, so
        // the next item is not just the first entry of the list.
        waitUntil { activity.uri() == "$base/hls/$city/master.m3u8" }
        SettingsPrefs.setAutoplayEnabled(app, false)
        val ending = activity.playing()
        waitUntil { !activity.shown(R.id.controls_overlay) }
        ending.seekTo(ending.duration - 300)
        waitUntil { ending.playbackState == Player.STATE_ENDED }
        waitUntil { activity.shown(R.id.controls_overlay) }
        // The URI is unchanged, so with autoplay off nothing new was started at the end.
        assertEquals("$base/hls/$city/master.m3u8", activity.uri())
    }

    @Test fun playlistRulesAndTimeFormat() = runBlocking {
        // The activity is only constructed, never created, because these helpers need no views or
        // player.
        val activity = Robolectric.buildActivity(ExoPlayerActivity::class.java).get()
        val low = "5ac8e13f9d2b4f6a7081b2c3d4e5f606"
        // This master playlist yields one option, labelled by its bitrate and carrying a 6000 ms
        // duration. The boolean is true for both playlist inputs and false for the mp3.
        assertEquals(listOf(DownloadQualityOption("800 kbps", "$base/hls/$low/b800000/index.m3u8", true, 6000L)),
            activity.buildDownloadOptions("$base/hls/$low/master.m3u8"))
        // A URL that is already a media playlist, or a direct file, yields a single "Оригинал"
        // option with duration -1.
        assertEquals(listOf(DownloadQualityOption("Оригинал", "$base/hls/$live/720/index.m3u8", true, -1L)),
            activity.buildDownloadOptions("$base/hls/$live/720/index.m3u8"))
        assertEquals(listOf(DownloadQualityOption("Оригинал", "$base/media/$live.mp3", false, -1L)),
            activity.buildDownloadOptions("$base/media/$live.mp3"))
        // 3 725 000 ms is 3725 s, which is 1 h 2 min 5 s and shows as 1:02:05. A negative input
        // shows as 0:00.
        assertEquals(listOf("1:02:05", "0:00"), listOf(activity.formatTime(3_725_000), activity.formatTime(-1)))
    }
}

