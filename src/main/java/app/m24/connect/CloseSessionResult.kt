/*
 * Closes the session, returning any thrown failure as a Result instead of propagating it.
 */
package app.m24.connect

class CloseSessionResult(private val model: AccountModel) {
    suspend operator fun invoke(): Result<Unit> = runCatching { model.api.close() }
}
