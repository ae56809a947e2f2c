/*
 * Holds the HTTPS origin that PortalApi puts before its signup path.
 */
package app.m24.connect

object PortalEndpoint {
    const val ORIGIN = "https://portal.example"
}
