/*
 * Runs account recovery in three calls. begin makes or reuses a recovery code and asks for a
 * challenge, authorize turns a nonce and token into a grant, and replace swaps the one granted
 * device for new access. begin and replace hold AccessMutationLock so their store checks and
 * writes don't interleave with other access changes, while authorize locks only this instance.
 * secret() needs recovery in progress, so begin must come first.
 */
package m24.client

import java.security.SecureRandom

class RecoverAccess(
    private val store: RecoveryStore,
    private val api: RecoveryApi,
    private val validate: (String) -> Unit,
) {
    fun begin(): String = synchronized(AccessMutationLock) {
        if (store.access() != null) throw IllegalStateException("Existing access must not be overwritten")
        // If recovery is already running, the stored code is reused, so a repeated begin only
        // requests a new challenge.
        if (!store.recoveryInProgress()) {
            if (store.recoveryCode() != null) throw IllegalStateException("Enrollment already started")
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // Masking with 255 keeps negative bytes unsigned, so -1 becomes "ff", giving 64
            // lowercase hex chars that secret() accepts.
            store.beginRecovery("m24r_" + bytes.joinToString("") {
                "%02x".format(it.toInt() and 255)
            })
        }
        api.challenge(secret())
    }

    @Synchronized
    fun authorize(nonce: String, token: String): RecoveryGrant =
        api.authorize(secret(), nonce, token)

    fun pendingReplacement(): String? = store.pendingReplacement()

    fun replace(grant: RecoveryGrant, oldId: String, confirmed: Boolean): Access =
        synchronized(AccessMutationLock) {
            if (!confirmed) throw IllegalStateException("Replacement requires confirmation")
            check(store.access() == null && store.recoveryInProgress())
            // The old id is saved before the api call, so a retry after failure must name that
            // same id.
            val pending = store.pendingReplacement()
            if (pending == null) {
                if (grant.devices.size != 1 || grant.devices.single().id != oldId) {
                    throw IllegalStateException("Unsupported replacement")
                }
                store.savePendingReplacement(oldId)
            } else if (pending != oldId) {
                throw IllegalStateException("Replacement identity changed")
            }
            val result = api.replace(secret(), grant.ticket, oldId)
            // Each check must pass before anything is saved: an id of 20 to 64 hex or hyphen
            // chars, a non-negative expiry, and a new device id.
            if (!Regex("[a-fA-F0-9-]{20,64}").matches(result.deviceId) ||
                result.expiresAt < 0 || result.deviceId == oldId) {
                throw ActivationFailure.InvalidResponse()
            }
            validate(result.profile)
            store.completeRecovery(result)
            result
        }

    /**
     * Returns the stored code only while recovery runs and the code has the prefix plus 64
     * lowercase hex chars.
     */
    private fun secret(): String {
        check(store.recoveryInProgress())
        val value = requireNotNull(store.recoveryCode())
        check(Regex("""m24r_[a-f0-9]{64}""").matches(value))
        return value
    }
}
