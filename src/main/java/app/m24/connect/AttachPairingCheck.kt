/*
 * Attaches this install to an account by pairing, approving the request through the account API
 * and then verifying the pairing.
 */
package app.m24.connect

import m24.client.PairAccess

class AttachPairingCheck(private val model: AccountModel, private val device: AccountDevice?, private val account: AccountSnapshot) {
    suspend operator fun invoke() {
        // Precondition: no access may be stored yet, otherwise check throws IllegalStateException.
        check(model.store.access() == null)
        if (model.store.recoveryInProgress() && !model.store.pairingInProgress()) model.store.resumeRecoveryAsPairing()
        val access = PairAccess(model.store, PortalAccountApi(), { XrayEngine.validate(RealityProfile.parse(it)) })
        // Approval runs only when start returns a value, and a null device sends an empty id.
        access.start()?.let { model.api.approvePairing(it, device?.id.orEmpty()) }
        // A failed check raises AccountFailure "unavailable".
        if (!access.check()) throw AccountFailure("unavailable")
        // Runs only after a successful check.
        model.store.cacheEmailHint(account.emailHint)
    }
}
