/*
 * Secret store with a pairing lifecycle: begin with a secret, query progress, complete with
 * access, or clear.
 */
package m24.client

import org.json.JSONException

interface PairingStore : SecretStore {
    @Throws(JSONException::class)
    fun beginPairing(secret: String)

    fun pairingInProgress(): Boolean

    @Throws(JSONException::class)
    fun completePairing(access: Access)

    fun clearPairing()
}
