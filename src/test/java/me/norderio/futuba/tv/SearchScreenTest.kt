/*
 * Drives the search screen of MainActivity through Compose semantics, on a landscape 1280×720 dp
 * configuration, against the video service at StandIn.baseUrl. Each test first opens the side rail
 * and picks the search entry. The helpers find the single text field by its set-text action and
 * find buttons ("pills") as clickable texts inside a scrollable container. waitFor polls the
 * semantics tree for up to 15 s, because results and suggestions arrive after network calls. The
 * tests cover the two-character threshold for suggestions, blank queries, submitting with Enter or
 * a pill, opening a result, history across recreation, clearing, and voice input with no
 * recogniser.
 */
package me.norderio.futuba.tv

import android.Manifest
import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// The search screen, reached through the side rail, against the stand-in service.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SearchScreenTest {

    /**
     * This rule carries no annotation of its own. It is passed to launchedApp, and the chain that
     * comes back is the only registered rule, so it decides the order around the launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rules: RuleChain = launchedApp(compose)

    private val field get() = compose.onNode(hasSetTextAction())
    /**
     * Requiring a scrollable ancestor tells a pill apart from other clickable nodes with the same
     * text, such as the rail's "Поиск" entry.
     */
    private fun pill(label: String) = compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(hasScrollAction()))
    /**
     * fetchSemanticsNodes returns the matches without asserting anything, so a count of zero is a
     * valid answer.
     */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(15_000) { count(m) > 0 }

    /**
     * hasText matches case-sensitively, so this finds the result card and not the lowercase
     * suggestion "горы кавказа".
     */
    private val kavkaz = hasText("Горы Кавказа") and hasClickAction()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun suggestionsFromTwoCharactersEnterShowsResultsAndACardOpensThePlayer() {
        compose.openRailAndPick("Поиск")

        // One character fetches nothing; two do.
        field.performTextInput("г")
        // waitForIdle lets any pending work settle, so the absent "Подсказки" heading shows that
        // one character fetched nothing, not that the fetch was slow.
        compose.waitForIdle()
        assertEquals(0, count(hasText("Подсказки")))
        field.performTextInput("о")
        waitFor(hasText("горы кавказа") and hasClickAction())
        compose.onNode(hasText("горы и озёра алтая") and hasClickAction()).assertExists()

        // A blank query runs nothing.
        field.performTextReplacement("   ")
        pill("Поиск").performClick()
        // A whitespace-only query shows neither the loading text nor the results heading.
        assertEquals(0, count(hasText("Поиск…")) + count(hasText("Результаты")))

        field.performTextReplacement("горы")
        field.performKeyInput { pressKey(Key.Enter) }
        waitFor(kavkaz)
        compose.onNode(hasText("Горы и озёра Алтая") and hasClickAction()).assertExists()

        compose.onNode(kavkaz).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, intent.component?.className)
        // The card hands the player the resolved master playlist URL, not a page URL.
        assertEquals("${StandIn.baseUrl}/hls/a1c4e2f0b3d5968712345678abcdef01/master.m3u8", intent.getStringExtra("VIDEO_URL"))
        assertEquals("Горы Кавказа", intent.getStringExtra("VIDEO_TITLE"))
    }

    @Test
    fun historyOutlivesARestartAChipSearchesClearEmptiesAndVoiceWithoutRecogniserToasts() {
        compose.openRailAndPick("Поиск")
        field.performTextInput("горы")
        pill("Поиск").performClick()
        waitFor(kavkaz)

        // Recreation builds a new activity. The history heading survives but the results do not,
        // so the "горы" entry below must run the search again.
        compose.activityRule.scenario.recreate()
        compose.onNode(hasText("История поиска")).assertExists()
        assertEquals(0, count(kavkaz))
        compose.onNode(hasText("горы") and hasClickAction()).performClick()
        waitFor(kavkaz)

        pill("Очистить").performClick()
        // Clearing removes both the result cards and the results heading.
        assertEquals(0, count(kavkaz) + count(hasText("Результаты")))

        // With the permission granted, the voice pill gets past the permission step. The only
        // thing missing is a recogniser, and the screen answers that with the toast.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pill("Голос").performClick()
        assertEquals("Голосовой ввод недоступен", ShadowToast.getTextOfLatestToast())
    }
}
