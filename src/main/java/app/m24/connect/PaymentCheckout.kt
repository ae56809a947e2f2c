/*
 * Holds a payment's id, status and optional checkout URL, built by parse from a server JSON reply.
 * parse checks the reply against the expected amount, and trustedUrl checks the link. toString
 * hides all three fields.
 */
package app.m24.connect

import java.net.URI
import org.json.JSONObject

class PaymentCheckout(
    val id: String,
    val status: String,
    val url: String?,
) {
    override fun toString(): String = "PaymentCheckout(redacted)"

    companion object {
        fun trustedUrl(value: String): Boolean = runCatching {
            // Rejects empty input, input over 2048 chars, and whitespace or control characters
            // before URI parsing. runCatching turns parse exceptions into false.
            if (value.length !in 1..2048 || value.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f }) {
                return false
            }
            // Only HTTPS pages on the payment provider's host are accepted.
            val url = URI(value)
            // A port of -1 means none was given, so ":443" passes and ":8443" fails.
            url.scheme == "https" && url.host == "pay.platega.io" && url.rawUserInfo == null &&
                url.rawFragment == null && url.port in setOf(-1, 443)
        }.getOrDefault(false)

        @Throws(AccountFailure::class)
        fun parse(
            json: JSONObject,
            expectedAmountMinor: Long,
            checkout: Boolean,
        ): PaymentCheckout {
            // checkout picks "payment_id" over "id". A missing key yields "", which must still
            // pass validPaymentId.
            val id = json.optString(if (checkout) "payment_id" else "id")
            val status = json.optString("status")
            if (!(validPaymentId(id) && status in terminalPaymentStatuses + "pending")) {
                throw AccountFailure("invalid_response")
            }
            // Terminal statuses skip the amount and URL checks and carry no URL.
            if (status in terminalPaymentStatuses) return PaymentCheckout(id, status, null)
            // Pending replies need the exact amount, with a missing amount read as -1, and RUB.
            // Checkout replies also need provider "platega" and an explicit test_mode of false.
            if (!(json.optLong("amount_minor", -1) == expectedAmountMinor &&
                json.optString("currency") == "RUB" &&
                (!checkout || json.optString("provider") == "platega" &&
                    json.has("test_mode") && !json.optBoolean("test_mode", true)))
            ) {
                throw AccountFailure("invalid_response")
            }
            val url = json.optString("checkout_url")
            // org.json's optString turns a JSON null into the text "null", hence the isNull check.
            // A non-checkout reply with no URL returns a null url.
            if (!checkout && (url.isBlank() || json.isNull("checkout_url"))) {
                return PaymentCheckout(id, status, null)
            }
            if (!trustedUrl(url)) throw AccountFailure("invalid_response")
            return PaymentCheckout(id, status, url)
        }
    }
}
