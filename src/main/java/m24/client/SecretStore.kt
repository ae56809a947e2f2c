package m24.client

import org.json.JSONException

/**
 * Stores the recovery code and access; recoveryInProgress is false unless overridden.
 */
interface SecretStore {
    fun recoveryCode(): String?
    fun recoveryInProgress(): Boolean = false
    fun access(): Access?
    @Throws(JSONException::class)
    fun saveRecoveryCode(value: String)
    fun saveAccess(value: Access)
    /**
     * Compare-and-set under AccessMutationLock: writes only if no recovery runs, the code matches,
     * and stored id, profile and expiry still equal expected.
     */
    fun saveRefreshedAccess(expected: Access, recovery: String, value: Access): Boolean = synchronized(AccessMutationLock) {
        val current = access()
        if (recoveryInProgress() || recoveryCode() != recovery ||
            current?.deviceId != expected.deviceId ||
            current?.profile != expected.profile ||
            current?.expiresAt != expected.expiresAt) {
            return@synchronized false
        }
        saveAccess(value)
        true
    }
}
