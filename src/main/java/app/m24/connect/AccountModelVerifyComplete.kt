package app.m24.connect

/**
 * Returns the API result unchanged, and its exceptions reach the caller.
 */
private suspend fun AccountModel.completeChallenge(
    current: EmailChallenge,
    code: String,
): Boolean = api.complete(current, code)
