package app.m24.connect

import m24.client.Access
import m24.client.SecretStore

// Saves the new expiry only while the account is active and still lists this device.
fun synchronizeAccountEntitlement(
    store: SecretStore,
    previous: Access,
    recovery: String,
    account: AccountSnapshot,
): Boolean {
    val expiresAt = account.expiresAt
    // An inactive account, missing or negative expiry, or unlisted device returns false without
    // touching the store.
    if (!account.active || expiresAt == null || expiresAt < 0 ||
        account.devices.none { it.id == previous.deviceId }
    ) return false
    // Device and profile are carried over; only the expiry changes.
    return store.saveRefreshedAccess(
        previous,
        recovery,
        Access(previous.deviceId, previous.profile, expiresAt),
    )
}
