package app.m24.connect

import org.json.JSONObject

data class AccountPayment(
    val id: String,
    val status: String,
    val amountMinor: Long,
    val currency: String,
    val provider: String,
    val createdAt: Long = 0L,
) {
    companion object {
        @Throws(AccountFailure::class)
        fun parse(json: JSONObject): AccountPayment {
            val id = json.optString("id")
            val status = json.optString("status")
            // The -1 default marks a missing amount, which the range check rejects.
            val amount = json.optLong("amount_minor", -1L)
            // Only terminal statuses or "pending" pass, and the amount must be 1 to 10,000,000
            // minor units.
            if (!id.validPaymentId() || status !in terminalPaymentStatuses + "pending" || amount !in 1..10_000_000L) {
                throw AccountFailure("invalid_response")
            }
            return AccountPayment(
                id = id,
                status = status,
                amountMinor = amount,
                currency = json.optString("currency").take(8),
                provider = json.optString("provider").take(32),
                createdAt = json.optLong("created_at"),
            )
        }
    }
}
