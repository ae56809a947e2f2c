/*
 * Runs a Quick Settings tile that shows and toggles the tunnel. While the tile is listening, a
 * coroutine collects TunnelState.status and redraws the tile for each phase. onStopListening
 * cancels that job, and onDestroy cancels the whole scope. A click, after an unlock if needed,
 * sets commandPending and asks QuickTilePolicy for an action based on the phase and VPN
 * permission. It then either starts M24VpnService or opens one of three activities, and a 350 ms
 * delay clears the flag.
 */
package app.m24.connect

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class M24TileService : TileService() {
    /**
     * Because of Main.immediate, render and commandPending are only touched on the main thread,
     * and SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var listening: Job? = null
    /**
     * Stays true for 350 ms after a click; during that time the tile shows as unavailable and
     * further clicks are ignored.
     */
    private var commandPending = false

    override fun onTileAdded() {
        super.onTileAdded()
        QuickTileOnboarding(this).added(true)
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        QuickTileOnboarding(this).added(false)
    }

    override fun onStartListening() {
        super.onStartListening()
        TunnelState.owner.get()?.refreshProtectionStatus()
        // Clears a pending flag left over from an earlier click, so the first render is not stuck
        // as unavailable.
        commandPending = false
        // Cancels any earlier collector so that only one coroutine redraws the tile.
        listening?.cancel()
        listening = scope.launch { TunnelState.status.collect { render(it.phase) } }
    }

    override fun onStopListening() {
        listening?.cancel()
        listening = null
        super.onStopListening()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun render(phase: TunnelPhase) {
        // qsTile can be null when the tile is not bound, and then nothing is drawn.
        val tile = qsTile ?: return
        tile.label = "KANAT"
        // For example, if blocking is true and the phase is FAILED, the tile shows as active with
        // the subtitle "Blocked · retry".
        val blocked = TunnelState.status.value.blocking && phase == TunnelPhase.FAILED
        // Pending or STOPPING outranks the policy, so a stopping tunnel shows as unavailable.
        tile.state = if (commandPending || phase == TunnelPhase.STOPPING) {
            Tile.STATE_UNAVAILABLE
        } else {
            if (QuickTilePolicy.enabled(phase) || blocked)
                Tile.STATE_ACTIVE
            else
                Tile.STATE_INACTIVE
        }
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when {
                commandPending -> "Подождите…"
                blocked -> "Заблокировано · повторить"
                else -> QuickTilePolicy.subtitle(phase)
            }
        }
        // The accessibility text always uses the policy subtitle, never the pending or blocked
        // text.
        tile.contentDescription = "KANAT · ${QuickTilePolicy.subtitle(phase)}"
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        // On a locked device, toggle runs only after the user unlocks.
        if (isLocked()) unlockAndRun(::toggle) else toggle()
    }

    private fun toggle() {
        if (commandPending) return
        commandPending = true
        // Redraws before dispatching, so the unavailable state appears at once.
        render(TunnelState.status.value.phase)
        val phase = TunnelState.status.value.phase
        // The VPN permission is only checked when a connection would be started.
        val permissionReady = phase !in setOf(
            TunnelPhase.OFF,
            TunnelPhase.FAILED,
        ) || runCatching { VpnService.prepare(this) == null }.getOrDefault(false)
        // A null result from VpnService.prepare means permission is already granted; if prepare
        // throws, permission counts as not ready.
        QuickTilePolicy.dispatch(
            action = QuickTilePolicy.action(
                phase = phase,
                permissionReady = permissionReady,
            ),
            connect = {
                startForegroundService(
                    Intent(this, M24VpnService::class.java)
                        .setAction(M24VpnService.ACTION_CONNECT),
                )
            },
            stop = { openApp(resumeConnection = false, disconnect = true) },
            openApp = { openApp(resumeConnection = false, disconnect = false) },
            retryInForeground = { openApp(resumeConnection = true, disconnect = false) },
        )
        // Releases the lock after a fixed delay, whether or not the dispatched action has
        // finished.
        scope.launch {
            delay(350)
            commandPending = false
            render(TunnelState.status.value.phase)
        }
    }

    private fun openApp(resumeConnection: Boolean, disconnect: Boolean) {
        // disconnect outranks resumeConnection: disconnect gives DisconnectActivity,
        // resumeConnection alone gives TileConnectionActivity, and neither gives MainActivity.
        val activity = when {
            disconnect -> DisconnectActivity::class.java
            resumeConnection -> TileConnectionActivity::class.java
            else -> MainActivity::class.java
        }
        // NEW_TASK is needed when starting from a service context.
        val intent = Intent(this, activity).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        runCatching {
            // From API 34, startActivityAndCollapse takes a PendingIntent instead of an Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this,
                        when {
                            // Each target gets its own request code, so FLAG_UPDATE_CURRENT never
                            // overwrites another target's PendingIntent.
                            disconnect -> 0x1D
                            resumeConnection -> 0x19
                            else -> 0x18
                        },
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        }.onFailure {
            // If the launch fails, a toast asks the user to open KANAT and tap Connect.
            Toast.makeText(
                this,
                "Открой KANAT и нажми «Подключить».",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
