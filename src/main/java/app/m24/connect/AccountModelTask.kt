package app.m24.connect

import android.os.SystemClock
import java.util.concurrent.CancellationException
import m24.client.ActivationFailure

/** Runs the block, turning failures into a notice, then clears busy and runs any load requested meanwhile. */
private suspend fun AccountModel.runTask(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so cancellation is never reported as a failed action.
        throw error
    } catch (error: AccountFailure) {
        if (error.code == "session_expired") snapshot = null
        notice = accountProblem(error.code)
        // Retries are blocked for 60 seconds of elapsed realtime, e.g. now 5_000 gives retryAt
        // 65_000.
        if (error.code == "rate_limited") retryAt = SystemClock.elapsedRealtime() + 60_000L
    } catch (error: ActivationFailure.RateLimited) {
        notice = accountProblem("rate_limited")
        retryAt = SystemClock.elapsedRealtime() + 60_000L
    } catch (_: Exception) {
        notice = "Не удалось завершить действие. Сохранённый доступ не удалён. Попробуйте ещё раз."
    } finally {
        busy = false
        // A fresh failure notice replaces any payment notice.
        if (notice.isNotBlank()) paymentNotice = ""
        // Loads requested while busy run once, after the flag is cleared.
        if (loadRequested) {
            loadRequested = false
            load()
        }
    }
}
