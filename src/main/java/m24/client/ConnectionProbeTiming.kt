/*
 * Sets probe timeouts. Startup allows 10,000 + 3 × 5,000 = 25,000 ms, and each request timeout is
 * clamped to 1..5,000 ms.
 */
package m24.client

object ConnectionProbeTiming {
    const val REQUEST_MS = 5_000
    const val HEALTH_MS = 10_000L
    const val STARTUP_MS = HEALTH_MS + 3L * REQUEST_MS

    fun requestTimeoutMs(remainingMs: Long): Int =
        remainingMs.coerceIn(1L, REQUEST_MS.toLong()).toInt()
}
