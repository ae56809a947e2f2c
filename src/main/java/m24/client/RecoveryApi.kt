/*
 * Network calls for recovery, each sending the code; replace may throw JSONException.
 */
package m24.client

import org.json.JSONException

interface RecoveryApi {
    fun challenge(recovery: String): String
    fun authorize(recovery: String, nonce: String, token: String): RecoveryGrant
    @Throws(JSONException::class)
    fun replace(recovery: String, ticket: String, oldDeviceId: String): Access
}
