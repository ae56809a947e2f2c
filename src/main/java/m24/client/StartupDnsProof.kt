package m24.client

import java.util.concurrent.atomic.AtomicReference

/** Remembers the first network recorded at startup and checks later networks against it. */
internal class StartupDnsProof<T> {
    private val resolved = AtomicReference<T?>(null)

    fun record(network: T, cancelled: () -> Boolean) {
        // compareAndSet keeps only the first recorded network; later or cancelled records are
        // ignored.
        if (!cancelled()) resolved.compareAndSet(null, network)
    }

    fun verified(network: T, cancelled: () -> Boolean): Boolean =
        !cancelled() && resolved.get() == network
}
