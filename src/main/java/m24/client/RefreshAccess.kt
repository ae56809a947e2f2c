/*
 * Renews saved access using the saved recovery code and device id, then checks the result before
 * saving it.
 */
package m24.client

class RefreshAccess(
    private val store: SecretStore,
    private val api: AccountApi,
    private val validate: (String) -> Unit,
) {
    @Synchronized
    fun refresh(): Access {
        val current = requireNotNull(store.access()) { "No saved access" }
        val recovery = requireNotNull(store.recoveryCode()) { "No saved identity" }
        check(Regex("""m24r_[a-f0-9]{64}""").matches(recovery)) { "Invalid saved identity" }
        val next = api.refresh(recovery, current.deviceId)
        if (next.deviceId != current.deviceId || next.expiresAt < 0) {
            throw ActivationFailure.InvalidResponse()
        }
        validate(next.profile)
        // The save fails if access or code changed after it was read; that case is reported as
        // temporary.
        if (!store.saveRefreshedAccess(current, recovery, next)) {
            throw ActivationFailure.Temporary()
        }
        return next
    }
}
