/*
 * Produces stored access on first use. Under AccessMutationLock it returns saved access if
 * present; otherwise it creates or reuses a recovery code, signs up with it, and saves the result
 * once it passes the checks.
 */
package m24.client

import java.security.SecureRandom

class Activation(
    private val store: SecretStore,
    private val api: EnrollmentApi,
) {
    fun prepare(): Access {
        return synchronized(AccessMutationLock) {
            store.access()?.let { return it }
            check(!store.recoveryInProgress()) { "Account recovery must be completed first" }
            // The code is saved before signup, so a retry after a failed signup reuses the same
            // identity.
            val code = store.recoveryCode() ?: newRecoveryCode().also {
                store.saveRecoveryCode(it)
            }
            check(Regex("m24r_[a-f0-9]{64}").matches(code)) {
                "Stored activation identity is invalid"
            }
            val access = api.signup(code) ?: throw ActivationFailure.InvalidResponse()
            if (!Regex("[a-fA-F0-9-]{20,64}").matches(access.deviceId) ||
                !access.profile.startsWith("vless://") ||
                access.profile.length > 16384 ||
                access.expiresAt < 0
            ) throw ActivationFailure.InvalidResponse()
            store.saveAccess(access)
            access
        }
    }

    private fun newRecoveryCode(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes become 64 lowercase hex characters, which matches the pattern checked in
        // prepare.
        return "m24r_" + bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
