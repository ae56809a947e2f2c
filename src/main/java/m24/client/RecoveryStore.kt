/*
 * Adds recovery state to SecretStore: start with a code, record the replaced device, finish with
 * new access.
 */
package m24.client

import org.json.JSONException

interface RecoveryStore : SecretStore {
    @Throws(JSONException::class)
    fun completeRecovery(access: Access)
    fun beginRecovery(secret: String)
    fun pendingReplacement(): String?
    @Throws(JSONException::class)
    fun savePendingReplacement(deviceId: String)
}
