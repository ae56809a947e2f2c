/*
 * Prepares the shared host for each test in a fixed order: the keystore provider, then a portal
 * server, then Android's answers, then a reset of process-wide state. Tests and AppHost reach the
 * server through portal.
 */
package app.m24.connect

import android.app.StatusBarManager
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreProvider
import stubs.PortalServer
import stubs.ShadowAlwaysOnVpnService
import stubs.ShadowTileAddDialog

/** The host side of every test: the device keystore stand-in and the portal stand-in, before the app starts. */
class HostRule : ExternalResource() {
    lateinit var portal: PortalServer

    public override fun before() {
        AndroidKeyStoreProvider.install()
        // Each before call starts a server and replaces the field, so a test reads only its own
        // server's log.
        portal = PortalServer.start()
        // The user's answers to Android's own settings and dialogs, as on a new phone.
        ShadowAlwaysOnVpnService.setProtection(false, false)
        ShadowTileAddDialog.answer(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED)
        // The tunnel state outlives one app run in this JVM, as the process would not.
        TunnelState.owner.set(null)
        // androidx keeps the first Application in a static factory; each test is a new process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Every test begins with the tunnel off and its default text.
        TunnelState.mutable.value = TunnelStatus(TunnelPhase.OFF, "VPN не подключён")
    }
}
