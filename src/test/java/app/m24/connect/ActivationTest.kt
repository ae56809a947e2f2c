/*
 * Checks the home screen's connect button. With a recovery code saved beforehand, the first press
 * signs up through the portal and stores access, and portal refusals show the model's texts. Both
 * tests read the portal's request log through the shared host.
 */
package app.m24.connect

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest : AppTest() {
    @Test
    fun homeButtonSignsUpSavesAccessAndEndsOnTheProfileCheck() {
        // The recovery code is stored before launch, so the button has a code to sign up with.
        store().saveRecoveryCode(newRecoveryCode())
        val signups = host.portal.log.count { it.endsWith("/api/access/signup") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Подключить VPN")
            compose.click("Подключить VPN")
            compose.waitForText("Не удалось проверить доступ или ядро")
        }
        assertNotNull(store().access())
        // A restart with the stored access checks the same profile and ends the same way.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Не удалось проверить доступ или ядро")
        }
        // Exactly one more signup means the restart reused the stored access instead of signing up
        // again.
        assertEquals(signups + 1, host.portal.log.count { it.endsWith("/api/access/signup") })
    }

    @Test
    fun refusedAndRateLimitedSignupGiveTheModelsTexts() {
        val code = newRecoveryCode()
        // Signing up this code directly first makes the app's own signup with it be refused.
        PortalApi().signup(code)
        store().saveRecoveryCode(code)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Подключить VPN")
            compose.click("Подключить VPN")
            compose.waitForText("Новый доступ сейчас недоступен")
            compose.click("Подключить VPN")
            compose.waitForText("Новый доступ сейчас недоступен")
            // The third press draws the rate-limit text, where the first two drew the refusal.
            compose.click("Подключить VPN")
            compose.waitForText("сервер ограничил частоту запросов")
        }
    }
}
