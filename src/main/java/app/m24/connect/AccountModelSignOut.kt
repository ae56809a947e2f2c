package app.m24.connect

/** Require a linked email and saved access before removing only this device's copy. */
private suspend fun AccountModel.signOutLocallyAndClose(): Result<Unit> {
    val current = api.account()
    // check throws IllegalStateException, so nothing is removed without a linked email and saved
    // access.
    check(current.emailLinked && store.access() != null)
    // Local removal happens first; closing the API afterwards is best-effort.
    store.signOutLocally()
    return runCatching { api.close() }
}
