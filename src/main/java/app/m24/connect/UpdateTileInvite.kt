/*
 * Marks the tile onboarding verified while the tunnel is connected, then recomputes tileInvite
 * from shouldOffer. shouldOffer gets the SDK level and the current phase, so it always sees the
 * verification first.
 */
package app.m24.connect

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun updateTileInvite(
    tileOnboarding: QuickTileOnboarding,
    tunnel: State<TunnelStatus>,
    tileInvite: MutableState<Boolean>,
) {
    if (tunnel.value.phase == TunnelPhase.CONNECTED) tileOnboarding.verified()
    tileInvite.value = tileOnboarding.shouldOffer(
        Build.VERSION.SDK_INT,
        tunnel.value.phase,
    )
}
