/*
 * Returns what paymentAttempts holds for this payment id, or null.
 */
package app.m24.connect

class CheckoutIntendedOrder(private val model: AccountModel, private val paymentId: String) {
    suspend operator fun invoke(): String? = model.paymentAttempts.payment(paymentId)
}
