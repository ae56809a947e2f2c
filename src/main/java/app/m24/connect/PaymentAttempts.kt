/*
 * Keeps two per-customer entries in storage, "<customer>.key" and "<customer>.payment". The key is
 * created once and reused, and remember records a payment id. The key and payment entries are
 * cleared together only by finish. Every failed write throws
 * AccountFailure("payment_storage_unavailable").
 */
package app.m24.connect

import android.content.Context
import java.util.UUID

internal class PaymentAttempts(
    private val storage: PaymentAttemptStorage,
) {
    constructor(context: Context) : this(PrivatePaymentAttemptStorage(context))

    @Throws(AccountFailure::class)
    fun key(customer: String): String {
        // An invalid customer fails with IllegalArgumentException before storage is touched.
        require(validPaymentId(customer))
        val stored = storage.read("$customer.key")
        if (stored != null) {
            // An invalid stored key raises an error instead of being replaced.
            if (!validPaymentId(stored)) throw AccountFailure("payment_storage_unavailable")
            return stored
        }
        // The new UUID is returned only after it is written, so later calls return the same key.
        val value = UUID.randomUUID().toString()
        if (!storage.write(mapOf("$customer.key" to value))) {
            throw AccountFailure("payment_storage_unavailable")
        }
        return value
    }

    /**
     * An invalid stored id is read as null.
     */
    fun payment(customer: String): String? =
        storage.read("$customer.payment")?.takeIf(::validPaymentId)

    @Throws(AccountFailure::class)
    fun remember(customer: String, id: String) {
        require(validPaymentId(customer) && validPaymentId(id))
        if (!storage.write(mapOf("$customer.payment" to id))) {
            throw AccountFailure("payment_storage_unavailable")
        }
    }

    // Clears the stored key and payment only when they belong to the finished payment.
    fun finish(customer: String, id: String) {
        // A missing or different stored payment leaves storage unchanged without error. On a
        // match, both entries are nulled in a single write.
        if (payment(customer) == id &&
            !storage.write(mapOf("$customer.key" to null, "$customer.payment" to null))
        ) {
            throw AccountFailure("payment_storage_unavailable")
        }
    }
}
