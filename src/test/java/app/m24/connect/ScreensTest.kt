/*
 * Launches MainActivity afresh in each test through ActivityScenario, because AppTest's compose
 * rule starts no activity itself, and walks the settings, help, about and update screens by their
 * visible text. Tunnel states are forced by writing TunnelState.mutable directly, with no service
 * running. Stored choices are read back through ConnectionSettings and appearancePreferences.
 * Links are checked as the intents Robolectric records as started. After checkActivities(true) the
 * same clicks find no resolving activity, so the screens' fallback texts appear instead.
 */
package app.m24.connect

import android.app.Application
import android.app.StatusBarManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowTileAddDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    /**
     * A getter, so each use fetches the application context of the current test's Robolectric
     * environment.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Tab labels can also appear elsewhere on screen, so the last matching node is clicked.
     */
    private fun tab(label: String) = compose.onAllNodesWithText(label).onLast().performClick()

    /**
     * Pops the oldest started intent not yet read. It gives null when nothing was started, which
     * makes the following property reads fail.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun settingsSwitchesAreStoredAndLockedWhileConnected() {
        launch().use {
            tab("Подписка")
            compose.click("Настройки")
            // The switches are found by content description. Each click is persisted at once, as a
            // fresh ConnectionSettings read shows. One click turning autoReconnect off and
            // compatibility on means the first starts on and the second off.
            compose.onNodeWithContentDescription("Восстановление связи").performClick()
            assertFalse(ConnectionSettings(app).autoReconnect)
            compose.onNodeWithContentDescription("Режим совместимости").performClick()
            assertTrue(ConnectionSettings(app).compatibility)
            // Only the shared state changes; the settings screen observes it, shows the lock
            // notice and disables the switches.
            TunnelState.mutable.value = TunnelStatus(TunnelPhase.CONNECTED, "VPN подключён")
            compose.waitForText("Для изменения этих настроек сначала отключите VPN")
            compose.onNodeWithContentDescription("Режим совместимости").assertIsNotEnabled()
        }
    }

    @Test
    fun settingsLinksLeaveAsIntentsWithFallbackTexts() {
        launch().use {
            tab("Подписка")
            compose.click("Настройки")
            compose.click("Работа в фоне")
            // The background-work link opens the system details page of this package.
            started().let {
                assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", it.action)
                assertEquals("package:app.m24.connect", it.dataString)
            }
            compose.click("Открыть настройки VPN")
            assertEquals(Settings.ACTION_VPN_SETTINGS, started().action)
            // From here Robolectric throws ActivityNotFoundException for intents no activity
            // resolves, so the second click takes the screen's fallback path.
            shadowOf(app).checkActivities(true)
            compose.click("Открыть настройки VPN")
            compose.waitForText("Откройте настройки телефона")
        }
    }

    @Test
    fun addingTheTileFromSettingsShowsAndroidsAnswer() {
        launch().use {
            tab("Подписка")
            compose.click("Настройки")
            compose.click("KANAT в шторке")
            compose.waitForText("KANAT добавлен в шторку.")
            // The first request got the stub's default answer, which the test expects to read as
            // added; this sets a not-added result for the next request.
            ShadowTileAddDialog.answer(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED)
            compose.click("KANAT в шторке")
            compose.waitForText("Добавление отменено")
        }
    }

    @Test
    fun appearanceSwitchesToDarkAtOnce() {
        launch().use { scenario ->
            fun corner(): Int {
                compose.waitForIdle()
                var pixel = 0
                // onActivity runs the block on the main thread before returning, so pixel is set
                // when it is read below.
                scenario.onActivity {
                    val view = it.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    pixel = bitmap.getPixel(view.width / 2, view.height / 3)
                }
                return pixel
            }
            tab("Подписка")
            compose.click("Настройки")
            val light = corner()
            compose.click("Тёмная")
            // The colour differs with no relaunch, so the theme applies to the running activity.
            assertNotEquals(light, corner())
            assertEquals("dark", appearancePreferences(app).getString("theme", null))
        }
    }

    @Test
    fun tileInviteShowsOnceAfterAVerifiedConnection() {
        // Set before launch, so home sees a connected tunnel from its first composition.
        TunnelState.mutable.value = TunnelStatus(TunnelPhase.CONNECTED, "VPN подключён")
        launch().use {
            compose.waitForText("Добавить в шторку быстрых настроек")
            compose.click("Позже")
        }
        // The second launch shows that dismissing the invite once is remembered.
        launch().use {
            compose.waitForText("VPN подключён")
            assertTrue(compose.onAllNodesWithText("Добавить в шторку быстрых настроек").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun helpFollowsTheTunnelAndItsTopicsNavigate() {
        // A FAILED status with code PROFILE. The help screen picks its topics from this code.
        TunnelState.mutable.value = TunnelStatus(TunnelPhase.FAILED, "Профиль не прошёл проверку", "PROFILE")
        launch().use {
            tab("Помощь")
            compose.waitForText("Доступ или оплата")
            compose.click("Android не разрешил VPN")
            compose.waitForText("1. Вернитесь на главный экран")
            compose.click("Настройки подключения")
            compose.waitForText("Восстановление связи")
            tab("Помощь")
            compose.click("Открыть аккаунт")
            compose.waitForText("Ваша почта")
        }
    }

    @Test
    fun diagnosticsAreShownThenCopied() {
        launch().use {
            tab("Помощь")
            compose.click("Посмотреть перед копированием")
            compose.waitForText("Скрыть сведения")
            compose.click("Копировать сведения")
            compose.waitForText("Сведения скопированы")
            // clipboardText reads the first item of the primary clip and throws if there is none.
            assertTrue(clipboardText().isNotBlank())
        }
    }

    @Test
    fun supportLinksLeaveAsIntentsFallBackAndCopyTheMaxNumber() {
        launch().use {
            tab("Помощь")
            compose.click("Написать в поддержку")
            compose.click("Написать на почту")
            started().let {
                assertEquals(Intent.ACTION_SENDTO, it.action)
                assertEquals("mailto:support@mail.example", it.dataString)
            }
            compose.click("Telegram")
            assertEquals("https://t.me/example_support", started().dataString)
            // With no resolving activity, the mail click shows the text naming the address, and
            // MAX offers copying its number instead.
            shadowOf(app).checkActivities(true)
            compose.click("Написать на почту")
            compose.waitForText("Откройте почту и напишите на support@mail.example.")
            compose.click("MAX")
            compose.waitForText("Не удалось открыть MAX")
            compose.click("Скопировать номер для MAX")
            compose.waitForText("Номер для MAX скопирован.")
            // The number is copied exactly as shown, with no spaces.
            assertEquals("+79000000000", clipboardText())
        }
    }

    @Test
    fun aboutShowsItsTextsLinksAndSupport() {
        launch().use {
            tab("Подписка")
            compose.click("О приложении")
            compose.waitForText("Конфиденциальность")
            compose.click("Условия использования")
            // The test fixes which page this link opens.
            assertEquals("https://app.example/privacy", started().dataString)
            compose.click("Написать в поддержку")
            compose.waitForText("Скопировать номер для MAX")
        }
    }

    @Test
    fun updatesShowTheVersionAskTheReleaseServerAndLinkTheDownloadPage() {
        launch().use {
            tab("Подписка")
            compose.click("Обновления")
            compose.waitForText("Текущая версия: 0.35.0-alpha")
            compose.click("Проверить обновления")
            compose.waitForText("Не удалось проверить обновления")
            assertTrue(host.portal.log.contains("GET release.example/api/android/release"))
            compose.click("Открыть страницу загрузки")
            assertEquals("https://app.example/android", started().dataString)
        }
    }
}
