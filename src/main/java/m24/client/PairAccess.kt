/*
 * Pairs the device using a stored recovery code, with all work under one shared lock. start
 * creates the code and requests a pairing code, check polls for access, and cancel withdraws the
 * pairing.
 */
package m24.client

import java.security.SecureRandom

class PairAccess(
    private val store: PairingStore,
    private val api: PairingApi,
    private val validate: (String) -> Unit
) {
    fun start(): String? =
        synchronized(AccessMutationLock) {
            check(store.access() == null)
            // A repeated start reuses the stored code instead of generating another.
            if (!store.pairingInProgress()) {
                check(store.recoveryCode() == null && !store.recoveryInProgress())
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                // 32 random bytes become 64 lowercase hex digits after the prefix, the form that
                // secret() requires.
                store.beginPairing("m24r_" + bytes.joinToString("") { "%02x".format(it.toInt() and 255) })
            }
            api.startPairing(secret())
                .also {
                    // A returned code must be 12 uppercase hex characters or null.
                    if (it != null && !Regex("[A-F0-9]{12}").matches(it))
                        throw ActivationFailure.InvalidResponse()
                }
        }

    fun check(): Boolean =
        synchronized(AccessMutationLock) {
            if (store.access() != null) return true
            // A null status yields false and stores nothing.
            val access = api.pairingStatus(secret()) ?: return false
            if (!Regex("[a-fA-F0-9-]{20,64}").matches(access.deviceId) ||
                access.expiresAt < 0 || access.profile.length > 16384
            ) throw ActivationFailure.InvalidResponse()
            // Runs before storing, so a profile that it rejects by throwing is never saved.
            validate(access.profile)
            store.completePairing(access)
            true
        }

    private fun secret(): String {
        check(store.pairingInProgress() && store.recoveryInProgress())
        val secret = checkNotNull(store.recoveryCode())
        check(Regex("m24r_[a-f0-9]{64}").matches(secret))
        return secret
    }

    fun cancel() {
        synchronized(AccessMutationLock) {
            check(store.access() == null)
            api.cancelPairing(secret())
            // Cleared only after the server call, so if that call throws, the local pairing
            // remains.
            store.clearPairing()
        }
    }
}
