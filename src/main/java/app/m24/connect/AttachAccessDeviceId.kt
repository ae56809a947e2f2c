/*
 * Returns the stored access's device id, or null when no access is stored.
 */
package app.m24.connect

class AttachAccessDeviceId(private val model: AccountModel) {
    suspend operator fun invoke(): String? = model.store.access()?.deviceId
}
