/*
 * Builds a pairing access checker, then returns false unless pairing is in progress, and otherwise
 * the checker's verification result.
 */
package app.m24.connect

import m24.client.PairAccess

class ResumeTransferDone(private val model: AccountModel) {
    suspend operator fun invoke(): Boolean = PairAccess(model.store, PortalAccountApi(), { XrayEngine.validate(RealityProfile.parse(it)) }).let { access -> if (!model.store.pairingInProgress()) false else access.check() }
}
