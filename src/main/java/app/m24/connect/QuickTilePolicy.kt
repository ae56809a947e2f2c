/*
 * Maps each tunnel phase to quick tile behaviour: the action a tap triggers, whether the tile
 * looks active, and its subtitle. dispatch runs the chosen action through callbacks from the
 * caller. If connect or stop throws, it falls back to another callback.
 */
package app.m24.connect

object QuickTilePolicy {
    /**
     * Any running or starting phase maps to STOP. Idle phases connect only when permission is
     * ready and otherwise open the app.
     */
    fun action(phase: TunnelPhase, permissionReady: Boolean): TileAction = when (phase) {
        TunnelPhase.CONNECTED,
        TunnelPhase.CONNECTING,
        TunnelPhase.DEGRADED -> TileAction.STOP
        TunnelPhase.OFF,
        TunnelPhase.FAILED -> if (permissionReady) TileAction.CONNECT else TileAction.OPEN_APP
        TunnelPhase.STOPPING -> TileAction.WAIT
    }

    /**
     * Covers exactly the phases for which action returns STOP.
     */
    fun enabled(phase: TunnelPhase): Boolean = phase in
        setOf(TunnelPhase.CONNECTED, TunnelPhase.CONNECTING, TunnelPhase.DEGRADED)

    /**
     * Unlike action, this never returns STOP. Every active or stopping phase waits, so only OFF
     * and FAILED lead to a tap action.
     */
    fun fallbackAction(phase: TunnelPhase, permissionReady: Boolean): TileAction =
        when (phase) {
            TunnelPhase.OFF,
            TunnelPhase.FAILED ->
                if (permissionReady) TileAction.CONNECT else TileAction.OPEN_APP
            TunnelPhase.CONNECTED,
            TunnelPhase.CONNECTING,
            TunnelPhase.DEGRADED,
            TunnelPhase.STOPPING -> TileAction.WAIT
        }

    fun dispatch(
        action: TileAction,
        connect: () -> Unit,
        stop: () -> Unit,
        openApp: () -> Unit,
        retryInForeground: () -> Unit,
    ) {
        when (action) {
            // A failed connect is retried in the foreground, and a failed stop opens the app.
            // Throwables that are not Exception are not caught.
            TileAction.CONNECT -> try {
                connect()
            } catch (e: Exception) {
                retryInForeground()
            }
            TileAction.STOP -> try {
                stop()
            } catch (e: Exception) {
                openApp()
            }
            TileAction.OPEN_APP -> openApp()
            // Taps while the tunnel is stopping are ignored.
            TileAction.WAIT -> Unit
        }
    }

    fun subtitle(phase: TunnelPhase): String = when (phase) {
        TunnelPhase.CONNECTED -> "Подключено"
        TunnelPhase.CONNECTING -> "Подключение…"
        TunnelPhase.DEGRADED -> "Восстановление…"
        TunnelPhase.STOPPING -> "Отключение…"
        TunnelPhase.OFF -> "Выключено"
        // FAILED asks the user to retry, which matches CONNECT or OPEN_APP from action.
        TunnelPhase.FAILED -> "Повторить подключение"
    }
}
