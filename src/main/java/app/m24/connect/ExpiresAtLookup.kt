package app.m24.connect

import android.content.Context

// Reads the stored access expiry; any failure yields null.
internal fun expiresAtLookup(context: Context): Long? = try {
    // Also null when no access record is stored.
    EncryptedStore(context).access()?.expiresAt
} catch (_: Throwable) {
    null
}
