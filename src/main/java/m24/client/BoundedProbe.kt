/*
 * Runs up to two boolean checks at once, each on its own single-thread executor. It returns true
 * as soon as one check yields true before the deadline and without cancellation. checkAny submits
 * every operation not yet started, polls one shared completion queue in 100 ms slices, and retries
 * rejected submissions. Every future is cancelled on exit.
 */
package m24.client

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BoundedProbe(private val slots: Int = 1) : AutoCloseable {
    init {
        require(slots in 1..2)
    }

    private val executors = List(slots) {
        // With a SynchronousQueue and AbortPolicy, a submit is rejected while this thread still
        // runs an earlier task, such as one left from a previous call.
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, SynchronousQueue(), { task ->
            Thread(task, "m24-probe").apply { isDaemon = true }
        }, ThreadPoolExecutor.AbortPolicy())
    }

    fun check(timeoutMs: Long, cancelled: () -> Boolean, operation: () -> Boolean): Boolean =
        checkAny(timeoutMs, cancelled, listOf(operation))

    fun checkAny(
        timeoutMs: Long,
        cancelled: () -> Boolean,
        operations: List<() -> Boolean>
    ): Boolean {
        require(timeoutMs in 1..60_000)
        require(operations.size in 1..slots)
        if (cancelled()) return false
        // Shared by all the completion services, so a single poll sees whichever operation
        // finishes first.
        val completions = LinkedBlockingQueue<Future<Boolean>>()
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        val started = BooleanArray(operations.size)
        val futures = mutableListOf<Future<Boolean>>()
        try {
            var inFlight = 0
            while (true) {
                if (cancelled() || System.nanoTime() >= deadline) return false
                operations.forEachIndexed { index, operation ->
                    if (started[index] || cancelled() || System.nanoTime() >= deadline) return@forEachIndexed
                    val service = ExecutorCompletionService(executors[index], completions)
                    try {
                        futures.add(service.submit(Callable {
                            if (cancelled()) false else operation()
                        }))
                        // Set only after a successful submit, so a rejected index is retried on
                        // the next pass.
                        started[index] = true
                        inFlight++
                    } catch (_: RejectedExecutionException) {
                        return@forEachIndexed
                    }
                }
                // Every operation ran and none returned true, for example two operations that both
                // returned false, so there is nothing left to wait for.
                if (inFlight == 0 && started.all { it }) return false
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return false
                // Bounded to 100 ms so cancellation and retries are rechecked; null means nothing
                // has finished yet.
                val completed = completions.poll(
                    minOf(remaining, TimeUnit.MILLISECONDS.toNanos(100)),
                    TimeUnit.NANOSECONDS
                ) ?: continue
                inFlight--
                val result = try {
                    // A thrown exception or a cancelled task counts as false.
                    completed.get()
                } catch (_: ExecutionException) {
                    false
                } catch (_: CancellationException) {
                    false
                }
                // A true result counts only if the call is still not cancelled and the deadline
                // has not passed when it is read.
                if (result &&
                    !cancelled() &&
                    System.nanoTime() < deadline
                ) return true
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        } finally {
            // Interrupts unfinished operations so their executors can accept later submissions.
            futures.forEach { it.cancel(true) }
        }
    }

    override fun close() {
        executors.forEach(ThreadPoolExecutor::shutdownNow)
    }
}
