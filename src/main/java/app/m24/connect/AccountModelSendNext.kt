package app.m24.connect

/** For linking, sign the device in again with the stored recovery code before requesting the challenge. */
private suspend fun AccountModel.sendNextChallenge(email: String): EmailChallenge {
    if (purpose == "link") {
        // Close failures are ignored so the fresh device login still runs.
        runCatching { api.close() }
        val recovery = checkNotNull(store.recoveryCode())
        api.loginDevice(recovery)
    }
    return api.challenge(email.trim(), purpose)
}
