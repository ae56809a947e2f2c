package app.m24.connect

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory tunnel state shared by the UI and the tile. */
object TunnelState {
    /**
     * Only this module writes the state. Other code reads it through status.
     */
    internal val mutable = MutableStateFlow(TunnelStatus(TunnelPhase.OFF, "VPN не подключён"))
    val status: StateFlow<TunnelStatus> = mutable.asStateFlow()
    /**
     * Holds the running service instance, or null, and can be set and cleared safely from any
     * thread.
     */
    internal val owner = AtomicReference<M24VpnService?>()
    internal val interfaceLock = Any()
}
