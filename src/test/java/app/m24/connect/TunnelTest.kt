/*
 * Runs M24VpnService, the quick-settings tile service, and the disconnect and tile-connection
 * activities under Robolectric. The tests poll TunnelState for the phases that the service's
 * worker reaches. Each service is built and fed the very intent the app started, read back from
 * the shadow application, so every step checks both what was sent and what the receiver then did.
 * ShadowVpnService.setPrepareResult(null) stands for VPN consent already held; without it,
 * connecting sends the user to the app. Most tunnels here end FAILED on the profile check while
 * still blocking traffic, and that state is checked on home, the notification and the tile.
 */
package app.m24.connect

import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import m24.client.Access
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowAlwaysOnVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Waits for the service's worker to reach the phase. */
    private fun awaitPhase(phase: TunnelPhase): TunnelStatus {
        // waitFor idles the main looper on each poll, so status updates posted to the main thread
        // are applied before the phase is compared.
        compose.waitFor { TunnelState.status.value.phase == phase }
        return TunnelState.status.value
    }

    /** Android's part of startService: the real service runs the intent the app sent. */
    private fun runService(intent: Intent): ServiceController<M24VpnService> =
        Robolectric.buildService(M24VpnService::class.java, intent).create().startCommand(0, 1)

    /** A tunnel that failed its profile check and still holds the interface, blocking traffic. */
    private fun blockingTunnel(): ServiceController<M24VpnService> {
        phoneWithAccess()
        ShadowVpnService.setPrepareResult(null)
        // VpnService.SERVICE_INTERFACE is the action Android uses when it starts the service
        // itself, not the app's connect action.
        return runService(Intent(VpnService.SERVICE_INTERFACE)).also {
            val status = awaitPhase(TunnelPhase.FAILED)
            assertEquals("PROFILE", status.code)
            assertTrue(status.blocking)
        }
    }

    @Test
    fun androidsOwnStartEndsOnTheProfileCheckAndHomeShowsItsHelp() {
        blockingTunnel()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Проверьте доступ в аккаунте KANAT")
            compose.waitForText("Открыть кабинет")
        }
    }

    @Test
    fun anExpiredAccessAsksThePortalForARenewalFirst() {
        phoneWithAccess()
        val current = store().access()!!
        // Replaces the stored access with one whose last field is 1, which the service must treat
        // as expired; the recovery code stays unchanged.
        store().saveRefreshedAccess(current, store().recoveryCode()!!, Access(current.deviceId, current.profile, 1L))
        ShadowVpnService.setPrepareResult(null)
        runService(Intent(M24VpnService.ACTION_CONNECT))
        assertEquals("ACCESS_EXPIRED", awaitPhase(TunnelPhase.FAILED).code)
        // The failure comes only after the service asked the portal for the account profile.
        assertTrue(host.portal.log.any { it.endsWith("/api/account/profile") })
    }

    @Test
    fun disconnectFromHomeStopsTheServiceWhichEndsOff() {
        val service = blockingTunnel()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("Отключить защиту")
        }
        // Home does not stop the service directly: it starts DisconnectActivity, whose setup sends
        // the stop intent read next.
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(DisconnectActivity::class.java.name, confirm.component!!.className)
        Robolectric.buildActivity(DisconnectActivity::class.java, confirm).setup()
        val stop = shadowOf(app).nextStartedService
        assertEquals(M24VpnService.ACTION_STOP, stop.action)
        // Start id 2 follows the first command's 1.
        service.withIntent(stop).startCommand(0, 2)
        // The service stops itself first. destroy then runs onDestroy, after which the phase
        // becomes OFF.
        compose.waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertEquals(TunnelPhase.OFF, awaitPhase(TunnelPhase.OFF).phase)
    }

    @Test
    fun theNotificationsActionOpensTheConfirmationWhichUnderAlwaysOnOnlyExplains() {
        val service = blockingTunnel()
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The action's PendingIntent, not the service, starts the confirmation activity.
        notification.actions.single { it.title == "Отключить" }.actionIntent.send()
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(DisconnectActivity::class.java.name, confirm.component!!.className)
        // Set before the activity is built, so it sees the always-on protection from its first
        // check.
        ShadowAlwaysOnVpnService.setProtection(true, true)
        Robolectric.buildActivity(DisconnectActivity::class.java, confirm).setup()
        assertEquals("Постоянный VPN включён", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Under always-on, the confirmation only explains in a dialog and sends no stop.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aLockedPhoneIsUnlockedBeforeTheStopIsSent() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        Robolectric.buildActivity(DisconnectActivity::class.java).setup()
        // While the keyguard reports locked, no stop is sent.
        assertNull(shadowOf(app).nextStartedService)
        keyguard.setKeyguardLocked(false)
        // Unlocking alone is not enough: the stop arrives once posted main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(M24VpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun tileShowsThePhaseAndItsClickFollowsThePolicy() {
        phoneWithAccess()
        val tile = Robolectric.buildService(M24TileService::class.java).create().get()
        tile.onStartListening()
        // Runs the tile update that onStartListening posted, before the tile state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Выключено", tile.qsTile.subtitle)
        // Without VPN consent the tap opens the app instead of connecting.
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // With consent held it connects; the connection fails its profile check and keeps blocking.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        val connect = shadowOf(app).nextStartedService
        assertEquals(M24VpnService.ACTION_CONNECT, connect.action)
        runService(connect)
        awaitPhase(TunnelPhase.FAILED)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // A failed but blocking tunnel shows the tile as active, with a retry subtitle.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Заблокировано · повторить", tile.qsTile.subtitle)
        // A running tunnel is stopped through the disconnect confirmation.
        TunnelState.mutable.value = TunnelStatus(TunnelPhase.CONNECTED, "VPN подключён")
        tile.onClick()
        assertEquals(DisconnectActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun tileConnectionActivityConnectsWithConsentAndOpensTheAppWithout() {
        // With the default prepare answer, consent is missing and the activity opens the app.
        Robolectric.buildActivity(TileConnectionActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(TileConnectionActivity::class.java).setup()
        // With consent, the same activity sends the connect action to the service.
        assertEquals(M24VpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
    }
}
