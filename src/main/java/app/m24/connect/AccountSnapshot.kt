/*
 * Holds one account state as read-only properties: activation, optional expiry, device limit and
 * devices, email linking, pairing, and billing with payments; the trailing properties default to
 * false, null or empty.
 */
package app.m24.connect

class AccountSnapshot(
    val active: Boolean,
    val expiresAt: Long?,
    val limit: Int,
    val emailEnabled: Boolean,
    val emailLinked: Boolean,
    val emailHint: String?,
    val devices: List<AccountDevice>,
    val pairingEnabled: Boolean,
    val devicesUnlimited: Boolean = false,
    val publicId: String? = null,
    val freeTester: Boolean = false,
    val billingEnabled: Boolean = false,
    val customerId: String? = null,
    val monthlyAmountMinor: Long? = null,
    val payments: List<AccountPayment> = emptyList(),
)
