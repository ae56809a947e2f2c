/*
 * Immutable tunnel state snapshot: phase, message, optional error code, diagnostic text and three
 * flags.
 */
package app.m24.connect

data class TunnelStatus(
    val phase: TunnelPhase,
    val message: String,
    val code: String? = null,
    val diagnostic: String = "",
    val blocking: Boolean = false,
    val alwaysOn: Boolean = false,
    val lockdown: Boolean = false,
)
