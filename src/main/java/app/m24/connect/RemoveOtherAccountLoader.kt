/*
 * Fetches a fresh account snapshot from the account API each time it is invoked.
 */
package app.m24.connect

class RemoveOtherAccountLoader(private val model: AccountModel) {
    suspend operator fun invoke(): AccountSnapshot = model.api.account()
}
