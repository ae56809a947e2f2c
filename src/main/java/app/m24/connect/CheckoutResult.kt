/*
 * Starts or resumes a checkout and records the resulting payment against the customer.
 */
package app.m24.connect

class CheckoutResult(private val model: AccountModel, private val customer: String, private val amount: Long) {
    suspend operator fun invoke() = try {
        // A pending payment is rechecked rather than charged again, and a new checkout uses the
        // customer's attempt key.
        model.pendingPayment?.let { model.api.recheckPayment(it.id, it.amountMinor) } ?: model.api.checkout(model.paymentAttempts.key(customer), amount)
    } catch (failure: AccountFailure) {
        // Transport and response failures leave the checkout outcome unknown
        if (failure.code in setOf("unavailable", "invalid_response")) throw AccountFailure("checkout_uncertain")
        throw failure
    }.also {
        model.paymentAttempts.remember(customer, it.id)
        // Terminal statuses also mark the attempt finished; other statuses are only remembered.
        if (it.status in terminalPaymentStatuses) model.paymentAttempts.finish(customer, it.id)
    }
}
