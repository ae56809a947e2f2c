/*
 * Holds a grant's ticket and device list; toString never prints either.
 */
package m24.client

class RecoveryGrant(
    val ticket: String,
    val devices: List<RecoveryDevice>,
) {
    override fun toString(): String = "RecoveryGrant(redacted)"
}
