/*
 * Server calls keyed by the recovery code: start pairing, poll status and cancel. The first two
 * declare invalid-response and JSON exceptions.
 */
package m24.client

import org.json.JSONException

interface PairingApi {
    @Throws(ActivationFailure.InvalidResponse::class, JSONException::class)
    fun startPairing(recovery: String): String?

    @Throws(ActivationFailure.InvalidResponse::class, JSONException::class)
    fun pairingStatus(recovery: String): Access?

    fun cancelPairing(recovery: String)
}
