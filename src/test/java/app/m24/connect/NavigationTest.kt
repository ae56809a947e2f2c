/*
 * Drives MainActivity under Robolectric through Compose semantics. It checks that the launcher
 * opens home, that picking the first tab from another tab brings home back, and that the system
 * back press and the screen's own back control each pop one screen.
 */
package app.m24.connect

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * HostRule is outermost, so its setup runs before createAndroidComposeRule launches
     * MainActivity, and its teardown runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Goes through the activity's OnBackPressedDispatcher on the UI thread, so callbacks
     * registered there run as they would on a real back press.
     */
    private fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun launcherShowsHomeAndTabsResetTheStack() {
        compose.onNodeWithText("Попробовать VPN").assertExists()
        compose.onNodeWithText("Подписка").assertIsDisplayed()
        compose.onNodeWithText("Помощь").performClick()
        compose.waitForText("Другие ситуации")
        compose.onNodeWithText("VPN").performClick()
        compose.onNodeWithText("Попробовать VPN").assertExists()
    }

    @Test
    fun systemBackAndTheScreensBackPopTheStack() {
        // The label matches more than one node; the last match is the one clicked.
        compose.onAllNodesWithText("Подписка").onLast().performClick()
        compose.click("Настройки")
        compose.waitForText("Настройки подключения")
        systemBack()
        compose.waitForText("Ваша почта")
        compose.click("Назад")
        compose.waitForText("Попробовать VPN")
    }
}
