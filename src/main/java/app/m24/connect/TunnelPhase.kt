/*
 * Lists the phases a tunnel status can report, from off to failed.
 */
package app.m24.connect

enum class TunnelPhase { OFF, CONNECTING, CONNECTED, DEGRADED, STOPPING, FAILED }
