/*
 * Holds a device id, profile string and expiry, and toString hides all three.
 */
package m24.client

class Access(
    val deviceId: String,
    val profile: String,
    val expiresAt: Long,
) {
    override fun toString() = "Access(redacted)"
}
