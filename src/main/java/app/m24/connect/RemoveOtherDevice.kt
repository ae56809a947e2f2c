/*
 * Revokes another device through the account API, sending its id together with current.
 */
package app.m24.connect

class RemoveOtherDevice(private val model: AccountModel, private val device: AccountDevice, private val current: String) {
    suspend operator fun invoke() {
        model.api.revokeOtherDevice(device.id, current)
    }
}
