/*
 * Re-queries a payment by id and minor-unit amount and returns only its status.
 */
package app.m24.connect

class CheckPaymentStatus(private val model: AccountModel, private val payment: AccountPayment) {
    suspend operator fun invoke(): String = model.api.recheckPayment(payment.id, payment.amountMinor).status
}
