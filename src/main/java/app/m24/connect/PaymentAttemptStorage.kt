/*
 * Key-value storage contract: reads one key, and writes a batch of changes, reporting success.
 */
package app.m24.connect

internal interface PaymentAttemptStorage {
    fun read(key: String): String?
    fun write(changes: Map<String, String?>): Boolean
}
