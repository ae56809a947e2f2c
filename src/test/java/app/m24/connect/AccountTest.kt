/*
 * Drives the account tab end to end under Robolectric. The app talks to the portal server reached
 * through host, and each test reads that portal's request log and sent codes to check what the
 * screen did. Helpers build the common paths, from asking for a code to signing up from home. An
 * account can also be made beforehand through EmailAccountApi, so the screen only has to sign in.
 * Checks wait for on-screen texts and then assert on the portal log, the encrypted store or the
 * clipboard.
 */
package app.m24.connect

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * nanoTime differs between calls, so each test uses an address that no earlier call produced
     * in this run.
     */
    private fun email() = "user${System.nanoTime()}@example.org"

    private fun click(text: String) = compose.click(text)

    /** The Подписка tab, the last of the nodes with that text. */
    private fun openAccount(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.onAllNodesWithText("Подписка").onLast().performClick() }

    /** Asks for a code for the address on the screen shown. */
    private fun askForCode(address: String) {
        // The field is found by its label text, so this works only while the address step is
        // shown.
        compose.onNodeWithText("Ваша почта").performTextInput(address)
        click("Получить код")
        // Returns only after the code field appears, which means the send produced a challenge.
        compose.waitForText("Код из письма")
    }

    /** Asks for a code and enters it as the letter gives it. */
    private fun signInByCode(address: String) {
        askForCode(address)
        // The portal records the code it sent to each address, so the test enters the real one.
        compose.onNodeWithText("Код из письма").performTextInput(host.portal.codeSentTo(address))
        click("Подтвердить")
    }

    /** The home screen's "try" button, then sign-up by code. */
    private fun signUpFromHome(address: String) {
        click("Попробовать VPN")
        signInByCode(address)
    }

    /** An account made by email on the website, away from this phone. */
    private fun emailAccount(address: String) = EmailAccountApi().run {
        // The assertion stops the test if the completion fails, before any screen opens.
        val challenge = challenge(address, "signup")
        assertTrue(complete(challenge, host.portal.codeSentTo(address)))
    }

    @Test
    fun signUpByEmailAndCodeFromTheHomeScreen() {
        val address = email()
        ActivityScenario.launch(MainActivity::class.java).use {
            signUpFromHome(address)
            compose.waitForText("Вход выполнен. Подключите этот телефон")
            compose.waitForText("Доступ активен до")
        }
    }

    @Test
    fun signInByEmailRejectsAWrongCodeThenAcceptsTheRightOne() {
        val address = email()
        emailAccount(address)
        openAccount().use {
            askForCode(address)
            val code = host.portal.codeSentTo(address)
            // Picks a wrong code that can never equal the real one, whatever code was sent.
            compose.onNodeWithText("Код из письма").performTextInput(if (code == "000000") "111111" else "000000")
            click("Подтвердить")
            compose.waitForText("Код не подошёл")
            // Replacement rather than input: the field already holds six digits and its filter
            // keeps only the first six, so appended digits would be dropped.
            compose.onNodeWithText("Код из письма").performTextReplacement(code)
            click("Подтвердить")
            compose.waitForText("Вход выполнен")
        }
    }

    @Test
    fun anExpiredCodeIsRefusedWithoutAsking() {
        val address = email()
        emailAccount(address)
        openAccount().use {
            askForCode(address)
            // The clock moves six minutes on, which this test treats as past the code's lifetime;
            // the screen's expiry timer reads this same clock.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
            // Counted after the clock moves, so the equality below shows that the refused code
            // never reached the portal.
            val requests = host.portal.log.size
            compose.onNodeWithText("Код из письма").performTextInput(host.portal.codeSentTo(address))
            click("Подтвердить")
            compose.waitForText("Код не подошёл")
            assertEquals(requests, host.portal.log.size)
        }
    }

    @Test
    fun changeEmailReturnsToTheAddressAndASecondSendWaits() {
        val address = email()
        emailAccount(address)
        openAccount().use {
            askForCode(address)
            click("Изменить почту")
            compose.waitForText("Получить код")
            // The address field still holds the old address, so this is a second send to it.
            click("Получить код")
            compose.waitForText("Подожди немного перед повторной отправкой")
        }
    }

    @Test
    fun signInWithAnotherEmailClosesTheSession() {
        val address = email()
        ActivityScenario.launch(MainActivity::class.java).use {
            signUpFromHome(address)
            compose.waitForText("Войти с другой почтой")
            click("Войти с другой почтой")
            compose.waitForText("Получить код")
        }
        // The last request the portal saw is the account delete, made when the other-email button
        // closed the session.
        assertTrue(host.portal.log.last().startsWith("DELETE portal.example/api/account"))
    }

    @Test
    fun reloadAsksThePortalAgainAndTheIdIsCopied() {
        phoneWithAccess()
        openAccount().use {
            compose.waitForText("Доступ активен до")
            // Counted before the click, so the wait below passes only on a new read.
            val reads = host.portal.log.count { it == "GET portal.example/api/account" }
            click("Обновить данные")
            compose.waitFor { host.portal.log.count { it == "GET portal.example/api/account" } > reads }
            val id = requireNotNull(store().accountId())
            // The id label reads ID followed by the id, and tapping it copies the stored id.
            click("ID $id")
            compose.waitForText("Скопировано")
            assertEquals(id, clipboardText())
        }
    }

    @Test
    fun attachingThisPhoneEndsOnTheProfileCheckAndTheTransferCheckToo() {
        val address = email()
        ActivityScenario.launch(MainActivity::class.java).use {
            signUpFromHome(address)
            compose.waitForText("Подключить этот телефон")
            click("Подключить этот телефон")
            click("Подключить")
            // The approve request goes out, yet the attach ends in the failure text and no access
            // is saved.
            compose.waitForText("Не удалось завершить действие")
            assertTrue(host.portal.log.any { it.endsWith("/api/pairing/approve") })
            assertNull(store().access())
            compose.waitForText("Проверить перенос")
            // As above, the count is taken first so the wait needs a new status request.
            val checks = host.portal.log.count { it.endsWith("/api/pairing/status") }
            click("Проверить перенос")
            compose.waitFor { host.portal.log.count { it.endsWith("/api/pairing/status") } > checks }
            compose.waitForText("Не удалось завершить действие")
        }
    }

    @Test
    fun websitePairingShowsACodeChecksItAndCancels() {
        openAccount().use {
            click("Уже есть доступ на сайте")
            // The pairing code appears after a start request reaches the portal.
            compose.waitForText("Код действует 10 минут")
            assertTrue(host.portal.log.any { it.endsWith("/api/pairing/start") })
            click("Проверить перенос")
            compose.waitForText("Ждём подтверждения в кабинете на сайте")
            click("Отменить перенос")
            compose.waitForText("Перенос отменён")
        }
        // Cancelling is the last request the portal sees.
        assertTrue(host.portal.log.last().endsWith("/api/pairing/cancel"))
    }

    @Test
    fun anotherDeviceIsRemovedAfterTheDialog() {
        val code = phoneWithAccess()
        // A second phone pairs onto the same account.
        val pairing = requireNotNull(PortalAccountApi().startPairing(newRecoveryCode()))
        EmailAccountApi().run {
            loginDevice(code)
            approvePairing(pairing, "")
        }
        openAccount().use {
            // Only the other device's row carries this text, because this phone's row is labelled
            // as this phone.
            compose.waitForText("Нажмите, чтобы отключить")
            click("Нажмите, чтобы отключить")
            click("Отключить")
            compose.waitForText("Доступ выбранного устройства отключён")
        }
        assertTrue(host.portal.log.any { it == "DELETE portal.example/api/account/device" })
    }

    @Test
    fun signOutIsRefusedWhileConnectedAndDoneAfterTheDialog() {
        val code = phoneWithAccess()
        val address = email()
        EmailAccountApi().run {
            loginDevice(code)
            // The link completion must fail here before the screen opens.
            assertTrue(!complete(challenge(address, "link"), host.portal.codeSentTo(address)))
        }
        openAccount().use {
            compose.waitForText("Выйти из аккаунта")
            // With the tunnel marked connected, sign-out fails and the saved access stays.
            TunnelState.mutable.value = TunnelStatus(TunnelPhase.CONNECTED, "VPN подключён")
            click("Выйти из аккаунта")
            click("Выйти")
            compose.waitForText("Не удалось завершить действие")
            assertTrue(store().access() != null)
            // Once the tunnel is off, the same two taps sign out and remove the access.
            TunnelState.mutable.value = TunnelStatus(TunnelPhase.OFF, "VPN не подключён")
            click("Выйти из аккаунта")
            click("Выйти")
            compose.waitForText("Выход выполнен")
        }
        assertNull(store().access())
    }

    @Test
    fun payOpensThePayLinkCheckShowsPendingThenPaidAndTheReturnLinkReloads() {
        phoneWithAccess()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        openAccount().use {
            compose.waitForText("Мои оплаты")
            click("Мои оплаты")
            compose.waitForText("Оплатить 299 ₽")
            click("Оплатить 299 ₽")
            compose.waitForText("Счёт готов")
            // The pay button starts a view intent, which Robolectric records instead of opening a
            // browser.
            val browser = shadowOf(context as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertTrue(browser.dataString!!.startsWith("https://pay.platega.io/"))
            click("Проверить оплату")
            compose.waitForText("Банк ещё не подтвердил оплату")
            // The payment id is the last path segment of the opened link, and the portal can then
            // mark it paid.
            val payment = browser.data!!.lastPathSegment!!
            host.portal.markPaid(payment)
            click("Проверить оплату")
            compose.waitForText("Оплата подтверждена")
            compose.onNodeWithText("Нажмите, чтобы скопировать номер заказа", substring = true).performClick()
            compose.waitForText("Номер заказа скопирован для поддержки")
            assertEquals(payment, clipboardText())
        }
        // The bank's page sends the user back through the return link, which opens the account.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(AccountReturnLink.URI)).setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForText("Мои оплаты")
            compose.waitForText("Доступ активен до")
        }
    }
}
