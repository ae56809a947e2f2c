/*
 * Turns server billing data into a checked list of subscription plans. When no plan array is sent,
 * it falls back to one monthly plan built from a legacy amount. parseSubscriptionPlans checks the
 * array as a whole, while SubscriptionPlan.parse checks each entry, and any failure throws
 * AccountFailure("invalid_response").
 */
package app.m24.connect

import org.json.JSONObject

internal val supportedPlanIds = setOf("monthly", "quarterly", "yearly")

internal fun parseSubscriptionPlans(
    billing: JSONObject?,
    legacyAmount: Long?,
    currentDeviceLimit: Int,
): List<SubscriptionPlan> {
    if (billing != null && billing.has("plans")) {
        val json = billing.optJSONArray("plans") ?: throw AccountFailure("invalid_response")
        // Allows one to three entries, and the duplicate check below keeps each supported id to at
        // most one plan.
        if (json.length() !in 1..supportedPlanIds.size) {
            throw AccountFailure("invalid_response")
        }
        return List(json.length()) { index ->
            SubscriptionPlan.parse(json.getJSONObject(index))
        }.also { plans ->
            if (plans.map { it.id }.distinct().size != plans.size) {
                throw AccountFailure("invalid_response")
            }
        }
    }
    // Reached when billing is null or has no "plans" key; a null legacyAmount gives an empty list.
    return legacyAmount?.let {
        listOf(
            SubscriptionPlan(
                id = "monthly",
                amountMinor = it,
                durationDays = 30,
                deviceLimit = currentDeviceLimit,
                legacyTerms = true,
            ),
        )
    }.orEmpty()
}

internal data class SubscriptionPlan(
    val id: String,
    val amountMinor: Long,
    val durationDays: Int,
    val deviceLimit: Int,
    val legacyTerms: Boolean = false,
) {
    val title: String get() = "$durationDays дней"

    companion object {
        fun parse(json: JSONObject): SubscriptionPlan {
            val id = json.optString("id")
            // The -1 defaults fall outside the ranges checked below, so missing keys are rejected.
            val amount = json.optLong("amount_minor", -1L)
            val days = json.optInt("duration_days", -1)
            val limit = json.optInt("device_limit", -1)
            if (
                id !in supportedPlanIds ||
                amount !in 1..10_000_000 ||
                json.optString("currency") != "RUB" ||
                days !in 1..366 ||
                limit !in 1..20
            ) {
                throw AccountFailure("invalid_response")
            }
            return SubscriptionPlan(id, amount, days, limit)
        }
    }
}
