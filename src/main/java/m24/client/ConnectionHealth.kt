/*
 * Counts consecutive unreachable results. With the default limit of 3, two failures give RETRYING,
 * the third gives LOST, and any success resets to HEALTHY.
 */
package m24.client

class ConnectionHealth(private val failureLimit: Int = 3) {
    init {
        require(failureLimit > 0)
    }

    private var failures = 0

    fun record(reachable: Boolean): Result {
        if (reachable) {
            failures = 0
            return Result.HEALTHY
        }
        failures = (failures + 1).coerceAtMost(failureLimit)
        return if (failures >= failureLimit) Result.LOST else Result.RETRYING
    }

    enum class Result { HEALTHY, RETRYING, LOST }

    companion object {
        /**
         * An expiresAt of 0 means no expiry; a negative clock counts as 0.
         */
        fun accessValid(expiresAt: Long, nowSeconds: Long): Boolean =
            expiresAt == 0L || expiresAt > nowSeconds.coerceAtLeast(0L)
    }
}
