/*
 * Single-method interface that refreshes access from a recovery value and device id, declaring its
 * failures.
 */
package m24.client

import org.json.JSONException

fun interface AccountApi {
    @Throws(
        ActivationFailure.Denied::class,
        ActivationFailure.InvalidResponse::class,
        JSONException::class,
    )
    fun refresh(recovery: String, deviceId: String): Access
}
