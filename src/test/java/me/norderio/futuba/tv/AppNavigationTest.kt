/*
 * Robolectric tests of MainActivity's side rail on a landscape 1280×720 dp screen. launchedApp
 * chains a rule that starts StandIn and marks the first-launch card shown before the compose rule
 * launches the activity, so each test opens past that card. openRailAndPick reaches the rail with
 * D-pad presses, and screenText tells a screen's own text apart from rail labels. The first test
 * walks the rail and the settings switches. The second mounts SideNav alone and checks that it
 * expands when focus moves onto it.
 */
package me.norderio.futuba.tv

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import me.norderio.futuba.tv.share.FutubaShareService
import me.norderio.futuba.tv.ui.navigation.NavItem
import me.norderio.futuba.tv.ui.navigation.SideNav
import me.norderio.futuba.tv.ui.FirstLaunchPrefs
import me.norderio.futuba.tv.ui.settings.SettingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity launched past the welcome card, against the stand-in service. */
internal fun launchedApp(compose: AndroidComposeTestRule<*, *>): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        // The outer rule runs before the compose rule launches MainActivity; reversing the chain
        // would launch the activity before StandIn starts and before the card is marked shown.
        override fun before() {
            StandIn.start()
            FirstLaunchPrefs.markShown(ApplicationProvider.getApplicationContext())
        }
    }).around(compose)

/** A screen's own text (not a rail entry or a button): inside the screen's scrolling list. */
internal fun screenText(text: String): SemanticsMatcher =
    hasText(text) and !hasClickAction() and hasAnyAncestor(hasScrollAction())

/** Presses D-pad left until the rail opens (its entries become enabled), then picks [label]. */
@OptIn(ExperimentalTestApi::class)
internal fun AndroidComposeTestRule<*, *>.openRailAndPick(label: String) {
    // Rail entries are clickable text outside any scrolling list, which stops a screen title with
    // the same text from matching.
    val entry = hasText(label) and hasClickAction() and !hasAnyAncestor(hasScrollAction())
    // At most 10 presses: a press is sent only while no entry is enabled, so once the rail opens
    // the remaining iterations do nothing.
    repeat(10) {
        if (onAllNodes(entry and isEnabled()).fetchSemanticsNodes().isEmpty()) {
            onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        }
    }
    // Fails here if ten presses did not open the rail, instead of clicking a disabled entry.
    onNode(entry).assertIsEnabled().performClick()
}

// D-pad left opens the side rail, its entries switch screens; settings switches.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class AppNavigationTest {

    /**
     * Not a rule on its own; it runs only inside the chain held by rules.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rules: RuleChain = launchedApp(compose)

    @Test
    fun railSwitchesScreensAndSettingsSwitchesWritePrefs() {
        val settingsEntry = hasText("Настройки") and hasClickAction() and !hasAnyAncestor(hasScrollAction())
        // The rail starts collapsed, with its entries disabled.
        compose.onNode(settingsEntry).assertIsNotEnabled()

        compose.openRailAndPick("Загрузки")
        compose.onNode(screenText("Загрузки")).assertExists()

        compose.openRailAndPick("Настройки")
        compose.onNode(screenText("Настройки")).assertExists()

        // The first switch is autoplay (on by default), the second sharing (off by default).
        assertTrue(SettingsPrefs.isAutoplayEnabled(app))
        // The switches are found by their order among toggleable nodes, so a new toggleable placed
        // above them would shift both indices.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertFalse(SettingsPrefs.isAutoplayEnabled(app))
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(SettingsPrefs.isShareEnabled(app))
        // Robolectric records the started service's intent, and nextStartedService consumes it.
        assertEquals(FutubaShareService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Enabling sharing also shows this entry.
        compose.onNode(hasText("Открыть экран отправки")).assertExists()
        compose.onAllNodes(isToggleable())[1].performClick()
        // Switching sharing off again stops the same service.
        assertEquals(FutubaShareService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Last: the search field keeps left presses for its cursor.
        compose.openRailAndPick("Поиск")
        compose.onNode(screenText("Поиск")).assertExists()
        // Picking an entry collapses the rail again, leaving its entries disabled.
        compose.onNode(settingsEntry).assertIsNotEnabled()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun railWithoutOverrideOpensWhenFocusMovesOntoIt() {
        // Set by onExpandedChange on the UI thread and read only after waitForIdle.
        var expanded = false
        compose.runOnUiThread {
            compose.activity.setContent {
                Row {
                    // SideNav is mounted next to a button, with nothing else from the app around
                    // it, so only its own focus handling can set expanded.
                    SideNav(listOf(NavItem("home", "Главная", R.drawable.ic_menu_home)), currentRoute = "home",
                        onNavigate = {}, onExpandedChange = { expanded = it })
                    Button(onClick = {}) { Text("Дальше") }
                }
            }
        }
        // Focus starts on the button to the right of the rail, so D-pad left must move it into the
        // rail.
        compose.onNodeWithText("Дальше").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNodeWithText("Дальше").performKeyInput { pressKey(Key.DirectionLeft) }
        compose.waitForIdle()
        assertTrue(expanded)
    }
}
