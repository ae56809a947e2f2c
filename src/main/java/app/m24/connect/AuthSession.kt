/*
 * Reports a device session only when the encrypted store yields both access and a recovery code.
 */
package app.m24.connect

import android.content.Context

object AuthSession {
    /** Whether this phone holds the saved device session the account signs in with: access and its recovery code. */
    fun hasSession(context: Context): Boolean = EncryptedStore(context).let { it.access() != null && it.recoveryCode() != null }
}
