/*
 * Robolectric tests of the Compose home feed in MainActivity on a landscape 1280×720 dp screen.
 * The rule chain starts StandIn and marks the first launch shown before the activity launches.
 * Each test first waits up to 15 s for the first hero description. The tests check three things:
 * the feed's sections scroll into view and a card opens the player; the hero's arrows wrap around;
 * and a new local download appears in the "Моё" row only after the activity resumes again.
 */
package me.norderio.futuba.tv

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import me.norderio.futuba.tv.ui.FirstLaunchPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The home feed of MainActivity's "home" route against the stand-in service.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeScreenTest {

    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandIn.start()
            FirstLaunchPrefs.markShown(ApplicationProvider.getApplicationContext())
        }
    }).around(compose)

    /**
     * Polls the semantics tree until some node shows the text, and fails after 15 s.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // The feed's LazyColumn: the one vertical list on the screen.
    private fun feed() = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    @Test
    fun feedShowsHeroAndSectionsAndACardOpensThePlayer() {
        waitForText("Прогулка по горным долинам Кавказа.")
        compose.onAllNodesWithText("Горы Кавказа").onFirst().assertExists()
        // Each header must be reachable by scrolling the feed, in this order.
        for (title in listOf("Популярное", "Travel", "Live & News")) feed().performScrollToNode(hasText(title))

        // hasClickAction picks the card itself, not another node with the same text.
        compose.onNode(hasText("Untitled clip") and hasClickAction()).performClick()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, intent.component?.className)
        // The player gets the HLS master playlist URL under StandIn.baseUrl.
        assertEquals("${StandIn.baseUrl}/hls/7f3a6e9c1b5d2a4e6f8091a2b3c4d505/master.m3u8", intent.getStringExtra("VIDEO_URL"))
        assertEquals("Untitled clip", intent.getStringExtra("VIDEO_TITLE"))
    }

    @Test
    fun previousAndNextWrapAroundTheHero() {
        waitForText("Прогулка по горным долинам Кавказа.")
        // Previous from the first of the 5 hero movies wraps to the fifth, next wraps back.
        compose.onNodeWithText("‹").performClick()
        compose.onNodeWithText("Single stream without a known height.").assertExists()
        compose.onNodeWithText("›").performClick()
        compose.onNodeWithText("Прогулка по горным долинам Кавказа.").assertExists()
    }

    @Test
    fun localDownloadsAppearOnResumeAndOpenThePlayer() {
        waitForText("Прогулка по горным долинам Кавказа.")
        val task = AppDownloadManager.startDownload(
            app, "Моя загрузка", "${StandIn.baseUrl}/media/a1c4e2f0b3d5968712345678abcdef01.mp3", false, 12_000, null
        )
        // Waits until the download is stored, not just started.
        compose.waitUntil(15_000) { AppDownloadManager.getStoredDownloads(app).any { it.id == task.id } }
        feed().performScrollToNode(hasText("Моё"))
        // The row does not show it yet, because local downloads were last read at the previous
        // resume, before this download existed.
        compose.onNode(hasText("Моя загрузка") and hasClickAction()).assertDoesNotExist()

        // Dropping to STARTED and going back to RESUMED fires ON_RESUME again, which reloads the
        // local downloads.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNode(hasText("Моя загрузка") and hasClickAction()).performClick()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals("Моя загрузка", intent.getStringExtra("VIDEO_TITLE"))
        // A local item plays from a file: URL.
        assertTrue(intent.getStringExtra("VIDEO_URL")!!.startsWith("file:"))
    }
}
