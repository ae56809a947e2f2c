/*
 * Reconnect backoff: delays grow from 1 s to 30 s, then nextDelay returns null until reset.
 */
package m24.client

class ReconnectPolicy {
    private val delays = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000)
    private var attempt = 0
    private var starts = 0

    fun nextDelay(): Long? = if (attempt < delays.size) {
        delays[attempt++]
    } else {
        null
    }

    /**
     * Allows seven recovery starts, one more than the six delays, until reset.
     */
    fun startRecovery(): Boolean =
        if (starts < delays.size + 1) {
            starts++
            true
        } else {
            false
        }

    fun reset() {
        attempt = 0
        starts = 0
    }
}
