/*
 * Robolectric tests of AppDownloadManager and of both downloads screens, against the base URL that
 * StandIn.start returns, on a 1080p TV configuration. download starts a task, waits until its
 * status reaches COMPLETED or any status declared after it, and returns the task as found in
 * tasks. The tests check four things: direct and HLS downloads store the same bytes as the served
 * file; cancel removes the file and the stored entry; a file that is not found ends FAILED; and
 * the Compose and leanback screens open a finished file in ExoPlayerActivity. tearDown removes
 * every task, so each test starts with an empty manager.
 */
package me.norderio.futuba.tv

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.norderio.futuba.tv.AppDownloadManager.Status
import me.norderio.futuba.tv.AppDownloadManager.Task
import me.norderio.futuba.tv.ui.FirstLaunchPrefs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi") // a 1080p TV
class DownloadsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var base: String
    /**
     * Used for the media, HLS and thumbnail paths below.
     */
    private val id = "3b7dc9a2e4f1068b9c2d3e4f5a6b7c02" // 8 s, variants 1080/720/360

    @Before fun setUp() {
        base = StandIn.start()
    }

    @After fun tearDown() {
        // tasks is shared across tests, so each one is removed here.
        AppDownloadManager.tasks.forEach { AppDownloadManager.removeTask(it) }
    }

    private fun download(url: String, isHls: Boolean = false): Task {
        // The returned task is still QUEUED, so the download has not finished by the time
        // startDownload returns, hence the wait below.
        val task = AppDownloadManager.startDownload(app, "Алтай", url, isHls, 8000L, "$base/thumb/$id.png")
        assertEquals(Status.QUEUED, task.status)
        // Comparing ordinals lets statuses declared after COMPLETED end the wait too;
        // notFoundEndsFailed relies on FAILED being one of them instead of timing out.
        waitUntil { AppDownloadManager.tasks.first { it.id == task.id }.status.ordinal >= Status.COMPLETED.ordinal }
        // Looked up again in tasks rather than returning the first object, so the result carries
        // the final status and path.
        return AppDownloadManager.tasks.first { it.id == task.id }
    }

    @Test fun directAndHlsDownloadsAreJoinedStoredAndSurviveTheLiveList() {
        val updates = mutableListOf<List<Task>>()
        val listener = object : AppDownloadManager.Listener {
            override fun onUpdated(tasks: List<Task>) {
                // Updates must arrive on the main looper; the assertion runs inside the callback.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                updates += tasks
            }
        }
        AppDownloadManager.addListener(listener)
        val direct = download("$base/media/$id.mp3?v=720")
        val hls = download("$base/hls/$id/720/index.m3u8", isHls = true)
        // Runs pending main-looper work so every posted onUpdated call lands before the listener
        // is removed.
        shadowOf(Looper.getMainLooper()).idle()
        AppDownloadManager.removeListener(listener)

        // The expected bytes come from the server; the HLS download must equal them as well, so
        // its segments end up joined into one .mp3 file.
        val mp3 = URL("$base/media/$id.mp3?v=720").readBytes()
        for (task in listOf(direct, hls)) {
            assertEquals(Status.COMPLETED, task.status)
            assertTrue(task.filePath!!.endsWith(".mp3"))
            assertArrayEquals(mp3, File(task.filePath!!).readBytes())
        }
        // Task ids grow in start order.
        assertTrue(direct.id < hls.id)
        // HLS progress goes by segments (8 s = 2 segments): 50 then 100.
        assertTrue(updates.any { list -> list.any { it.id == hls.id && it.status == Status.RUNNING && it.progress == 50 } })

        // Clearing the live list leaves the stored records alone: getStoredDownloads still returns
        // both, in start order and equal to the finished tasks.
        AppDownloadManager.tasks.forEach { AppDownloadManager.removeTask(it) }
        val stored = AppDownloadManager.getStoredDownloads(app)
        assertEquals(listOf(direct, hls), stored)
    }

    @Test fun cancelStopsARunningDownloadAndDeletesItsFile() {
        val live = "e2a85c3d7f9b1e0d2c4f6a8b0d1e2f04" // 20 s
        val task = AppDownloadManager.startDownload(app, "Эфир", "$base/media/$live.mp3", false, 20_000L, null)
        // Canceled right after it starts, before the download can finish.
        AppDownloadManager.cancel(task.id)
        // Waits for the thread named download-<id> to exit, so the checks below run after any
        // cleanup it does.
        waitUntil { Thread.getAllStackTraces().keys.none { it.name == "download-${task.id}" } }

        assertEquals(Status.CANCELED, AppDownloadManager.tasks.single().status)
        // listFiles returns null when the folder does not exist, and orEmpty counts that as empty.
        assertTrue(File(app.filesDir, "downloads").listFiles().orEmpty().isEmpty())
        assertTrue(AppDownloadManager.getStoredDownloads(app).isEmpty())
    }

    @Test fun notFoundEndsFailed() {
        // A file that the server reports as not found ends FAILED and leaves nothing in downloads.
        val task = download("$base/media/00000000000000000000000000000000.mp3")
        assertEquals(Status.FAILED, task.status)
        assertTrue(File(app.filesDir, "downloads").listFiles().orEmpty().isEmpty())
        // Canceling a FAILED task removes it from tasks, unlike the canceled running task above,
        // which stays listed as CANCELED.
        AppDownloadManager.cancel(task.id)
        assertTrue(AppDownloadManager.tasks.none { it.id == task.id })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun composeScreenShowsOpensAndDeletesAFinishedDownload() {
        val task = download("$base/hls/$id/720/index.m3u8", isHls = true)
        FirstLaunchPrefs.markShown(app)
        // ActivityScenario launches MainActivity, and the empty compose rule then finds its
        // content.
        ActivityScenario.launch(MainActivity::class.java).use {
            // D-pad left from the leftmost control of the home screen opens the side rail.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("‹").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("‹").performSemanticsAction(SemanticsActions.RequestFocus)
            compose.onNodeWithText("‹").performKeyInput { pressKey(Key.DirectionLeft) }
            // The entry is enabled only once the rail has opened.
            compose.onNode(hasText("Загрузки") and isEnabled()).performClick()

            compose.onNodeWithText("Алтай").assertExists()
            compose.onNodeWithText("Открыть").performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(ExoPlayerActivity::class.java.name, started.component?.className)
            assertEquals("file://${task.filePath}", started.getStringExtra("VIDEO_URL"))
            // Then checks that the file really plays.
            assertPlays(started)

            // Deleting removes the file, the stored record and the card, leaving the empty-list
            // message.
            compose.onNodeWithText("Удалить").performClick()
            compose.waitForIdle()
            assertFalse(File(task.filePath!!).exists())
            assertTrue(AppDownloadManager.getStoredDownloads(app).isEmpty())
            compose.onNodeWithText("Нет загрузок").assertExists()
        }
    }

    @Test fun leanbackScreenOpensAFinishedDownloadThroughFileProvider() {
        // With no downloads at all, a placeholder row says so.
        val empty = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(findText(empty.window.decorView, "Нет загрузок") != null)

        forgetFileProviderRoots()
        val task = download("$base/hls/$id/720/index.m3u8", isHls = true)
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val title = findText(activity.window.decorView, task.title)!!
        var card: View = title
        // Climbs from the title view to the nearest ancestor with a click listener, which is the
        // card.
        while (!card.hasOnClickListeners()) card = card.parent as View
        card.performClick()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, started.component?.className)
        assertEquals(
            "content://${app.packageName}.fileprovider/downloads/${File(task.filePath!!).name}",
            started.getStringExtra("VIDEO_URL")
        )
        assertPlays(started)
    }

    /** The player opened with the intent plays the downloaded file with no error. */
    private fun assertPlays(intent: Intent) {
        // Builds the player from the same intent, waits until it plays, then tears the activity
        // down so it does not outlive the check.
        val controller = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup()
        waitPlaying(controller.get().findViewById<PlayerView>(R.id.player_view)!!.player!!)
        controller.pause().stop().destroy()
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text; returns the first
     * match, or null if there is none.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
