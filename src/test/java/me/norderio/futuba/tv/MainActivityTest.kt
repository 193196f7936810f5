/*
 * Checks under Robolectric that the welcome card, once dismissed with OK, stays gone after the
 * activity is recreated. The class hook runs before the rule launches MainActivity, so RutubeApi
 * already points at the local video service when the home screen loads.
 */
package me.norderio.futuba.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun standIn() {
            StandIn.start()
        }
    }

    @Test fun welcomeCardStaysHiddenAfterOk() {
        rule.onNodeWithText("Добро пожаловать в Futuba TV").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("OK").assertDoesNotExist()
        rule.activityRule.scenario.recreate()
        // Finding the home label first confirms the recreated screen has composed, so the absence
        // of OK that follows is not checked against an empty screen.
        rule.onNodeWithText("Главная").assertExists()
        rule.onNodeWithText("OK").assertDoesNotExist()
    }
}
