/*
 * Throttles access refreshes to at most one attempt per minute, and otherwise one per 15 minutes
 * unless expiry is within 120 seconds.
 */
package m24.client

class AccessRefreshPolicy {
    private var nextAttempt = 0L
    private var nextRegular = 0L

    @Synchronized
    fun begin(nowElapsed: Long, nowSeconds: Long, expiresAt: Long): Boolean {
        val near = expiresAt > 0 && expiresAt - nowSeconds <= 120
        if (nowElapsed < nextAttempt || !near && nowElapsed < nextRegular) return false
        nextAttempt = nowElapsed + 60_000
        nextRegular = nowElapsed + 15 * 60_000
        return true
    }
}
