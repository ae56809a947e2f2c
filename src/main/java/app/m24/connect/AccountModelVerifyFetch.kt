package app.m24.connect

private suspend fun AccountModel.fetchAccount(): AccountSnapshot {
    val snapshot = api.account()
    // The email hint is cached only while saved access exists.
    if (store.access() != null) store.cacheEmailHint(snapshot.emailHint)
    return snapshot
}
