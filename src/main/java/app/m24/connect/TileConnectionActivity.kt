/*
 * Runs a quick tile tap's action from an activity context, then closes itself. On resume it asks
 * QuickTilePolicy for an action based on the current tunnel phase and whether VPN consent is
 * already granted. CONNECT starts the VPN service and OPEN_APP opens the main screen, while STOP
 * and WAIT do nothing here. A saved flag stops the action from running twice after recreation, and
 * a failed start marks the tunnel FAILED and opens the app.
 */
package app.m24.connect

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

class TileConnectionActivity : Activity() {
    // Ensures the tile action runs only once, even across recreation.
    private var dispatched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the bundle is null, so the flag is false and the action will run.
        dispatched = savedInstanceState?.getBoolean("dispatched") == true
    }

    override fun onResume() {
        super.onResume()
        // A later resume, or one after recreation, only closes the activity.
        if (dispatched) { finish(); return }
        dispatched = true
        val action = QuickTilePolicy.fallbackAction(
            TunnelState.status.value.phase,
            runCatching { VpnService.prepare(this) == null }.getOrDefault(false),
        )
        try {
            when (action) {
                TileAction.CONNECT -> startForegroundService(
                    Intent(this, M24VpnService::class.java).setAction(M24VpnService.ACTION_CONNECT),
                )
                TileAction.OPEN_APP -> openApp()
                TileAction.STOP, TileAction.WAIT -> Unit
            }
        } catch (_: Exception) {
            // Writing straight into the shared state lets the UI show why the start failed.
            TunnelState.mutable.value = TunnelStatus(
                TunnelPhase.FAILED,
                "Android не разрешил запуск VPN. Нажми «Подключить» в приложении.",
                "VPN_START",
            )
            openApp()
        } finally {
            // finish runs on every path, including after a failure.
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("dispatched", dispatched)
        super.onSaveInstanceState(outState)
    }

    private fun openApp() = startActivity(
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
    )
}
