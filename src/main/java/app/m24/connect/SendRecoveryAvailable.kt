/*
 * True only when a recovery code exists and recovery is not already under way.
 */
package app.m24.connect

class SendRecoveryAvailable(private val model: AccountModel) {
    suspend operator fun invoke(): Boolean = model.store.recoveryCode() != null && !model.store.recoveryInProgress()
}
