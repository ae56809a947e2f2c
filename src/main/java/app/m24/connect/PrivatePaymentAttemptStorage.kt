/*
 * Backs PaymentAttemptStorage with a private SharedPreferences file of strings. Each write applies
 * a whole batch of changes through one editor.
 */
package app.m24.connect

import android.content.Context

class PrivatePaymentAttemptStorage(
    context: Context,
) : PaymentAttemptStorage {
    private val preferences = context.getSharedPreferences(
        "payment-attempts",
        Context.MODE_PRIVATE,
    )

    override fun read(key: String): String? = preferences.getString(key, null)

    override fun write(changes: Map<String, String?>): Boolean {
        val editor = preferences.edit()
        for ((key, value) in changes) {
            // A null value deletes the key. Commit saves synchronously and reports success.
            if (value == null) editor.remove(key) else editor.putString(key, value)
        }
        return editor.commit()
    }
}
