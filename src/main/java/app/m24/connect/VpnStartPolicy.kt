/*
 * Pure start and stop rules: connect on the connect action, the system VPN action, or a null
 * action when requested or always-on; stop only when neither flag is set.
 */
package app.m24.connect

import android.net.VpnService

object VpnStartPolicy {
    fun shouldConnect(action: String?, requested: Boolean, alwaysOn: Boolean): Boolean {
        return action == M24VpnService.ACTION_CONNECT ||
            action == VpnService.SERVICE_INTERFACE ||
            (action == null && (requested || alwaysOn))
    }

    fun mayStop(alwaysOn: Boolean, locked: Boolean): Boolean = !alwaysOn && !locked
}
