/*
 * Parses and validates payment records from JSON, reports whether a given payment has reached a
 * final status, opens a checkout URL in a browser with Custom Tabs extras, and formats amounts and
 * statuses for display. Records come through parse, and completedIntendedPayment then looks up one
 * id among them. openPayment launches nothing unless PaymentCheckout.trustedUrl accepts the value.
 */
package app.m24.connect

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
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
            val amount = json.optLong("amount_minor", -1L)
            // A missing amount reads as -1 and so fails the range check; "pending" is the only
            // non-terminal status accepted.
            if (!validPaymentId(id) || status !in terminalPaymentStatuses + "pending" || amount !in 1..10_000_000L) {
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

fun validPaymentId(value: String): Boolean =
    value.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))

val terminalPaymentStatuses = setOf("succeeded", "canceled", "refunded")

/**
 * Gives the status of the first payment with this id and a terminal status; null when the id is
 * null, absent, or still pending.
 */
fun completedIntendedPayment(id: String?, payments: List<AccountPayment>): String? =
    id?.let { paymentId ->
        payments
            .firstOrNull { it.id == paymentId && it.status in terminalPaymentStatuses }
            ?.status
    }

fun openPayment(context: Context, value: String): Boolean {
    if (!PaymentCheckout.trustedUrl(value)) return false
    // Any exception from building or starting the intent yields false instead of propagating.
    return runCatching {
        // Custom Tabs extras are passed by key, so no browser library is required.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
            putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Color.rgb(247, 247, 242))
            putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false)
        }
        context.startActivity(intent)
        true
    }.getOrDefault(false)
}

fun priceRubles(minor: Long): String {
    // Example: 1205 gives "12,05 ₽" through padStart, and 500 gives "5 ₽".
    val kopecks = minor % 100
    return if (kopecks == 0L) "${minor / 100} ₽"
    else "${minor / 100},${kopecks.toString().padStart(2, '0')} ₽"
}

/**
 * Any status not listed, including "pending", shows the waiting-for-payment text.
 */
fun paymentStatusText(status: String): String =
    when (status) {
        "succeeded" -> "Оплата подтверждена"
        "canceled" -> "Заказ отменён"
        "refunded" -> "Оформлен возврат"
        else -> "Ожидаем оплату"
    }
