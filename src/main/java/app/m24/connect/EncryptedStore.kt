/*
 * Keeps the app's activation state (recovery code, access, recovery and pairing flags, replacement
 * device id, cached account id, e-mail hint and Google flag) as one JSON object, encrypted under
 * an AES-GCM key held in the Android Keystore and written atomically to a no-backup file. Every
 * public method takes the shared lock, reads the whole object, checks its preconditions with
 * check() and writes the whole object back. A recovery runs beginRecovery, savePendingReplacement,
 * then completeRecovery. A pairing runs beginPairing, then completePairing or clearPairing.
 * resumeRecoveryAsPairing moves an unfinished recovery onto the pairing path.
 */
package app.m24.connect

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import m24.client.Access
import m24.client.AccessEnvelope
import m24.client.PairingStore
import m24.client.RecoveryStore
import m24.client.readBounded
import org.json.JSONObject

class EncryptedStore(context: Context) : RecoveryStore, PairingStore {
    /**
     * The AtomicFile keeps a ".bak" copy beside the base file during writes, so both paths are
     * checked below whenever existence matters.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "activation.enc"))
    private val alias = "m24.activation.v1"

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // A missing key with data already on disk means the blob can't be decrypted, so this fails
        // instead of creating a fresh key that would later overwrite it.
        val blobExists = file.baseFile.exists() ||
            File(file.baseFile.path + ".bak").exists()
        check(!blobExists)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return generator.generateKey()
    }

    private fun read(): JSONObject {
        val encrypted = try {
            // The read is bounded to 32 * 1024 bytes of ciphertext.
            file.openRead().use { stream -> stream.readBounded(32 * 1024) }
        } catch (missing: FileNotFoundException) {
            // An absent file counts as empty state only if neither the base nor the backup file
            // exists; otherwise the error is rethrown.
            val mustExist = file.baseFile.exists() ||
                File(file.baseFile.path + ".bak").exists()
            if (mustExist) throw missing
            return JSONObject()
        }
        // Decryption uses the same key() path, so a missing key over an existing file raises
        // IllegalStateException here.
        return JSONObject(String(AccessEnvelope.decrypt(encrypted, key()), Charsets.UTF_8))
    }

    private fun write(value: JSONObject) {
        val encrypted = AccessEnvelope.encrypt(value.toString().toByteArray(Charsets.UTF_8), key())
        val stream = file.startWrite()
        try {
            stream.write(encrypted)
            // If writing or committing throws, failWrite discards the partial file and the
            // previous contents stay in place.
            file.finishWrite(stream)
        } catch (failure: Exception) {
            file.failWrite(stream)
            throw failure
        }
    }

    override fun recoveryCode(): String? = synchronized(storageLock) {
        read().optString("recovery").takeIf(String::isNotEmpty)
    }

    override fun saveRecoveryCode(value: String) = synchronized(storageLock) {
        val state = read()
        // A stored recovery code can't be replaced with a different one.
        check(!state.has("recovery") || state.getString("recovery") == value)
        write(state.put("recovery", value))
    }

    override fun access(): Access? = synchronized(storageLock) {
        read().optJSONObject("access")?.let {
            Access(it.getString("id"), it.getString("profile"), it.getLong("expires"))
        }
    }

    /**
     * Stored access for a connection; refused while recovery or pairing is
     * unfinished.
     */
    fun connectionAccess(): Access? = synchronized(storageLock) {
        val state = read()
        check(!state.optBoolean("recovering", false) &&
            !state.optBoolean("pairing", false))
        state.optJSONObject("access")?.let {
            Access(it.getString("id"), it.getString("profile"), it.getLong("expires"))
        }
    }

    override fun saveAccess(value: Access) = synchronized(storageLock) {
        val state = read()
        // Access can only be stored after a recovery code exists.
        check(state.has("recovery"))
        write(state.put("access", JSONObject()
            .put("id", value.deviceId)
            .put("profile", value.profile)
            .put("expires", value.expiresAt)))
    }

    /**
     * Replace the stored access only while it still equals [expected] under
     * the same recovery code and no recovery or pairing is running.
     */
    override fun saveRefreshedAccess(expected: Access, recovery: String, value: Access) =
        synchronized(storageLock) {
        val state = read()
        val access = state.optJSONObject("access")
        // Compare-and-set: the refresh is written only if the stored access still matches expected
        // field by field, and only under the same recovery code. Any mismatch returns false
        // without writing. When no access is stored, the id comparison is already true and later
        // clauses are not evaluated.
        if (state.optBoolean("recovering") || state.optBoolean("pairing") ||
            state.optString("recovery") != recovery ||
            access?.optString("id") != expected.deviceId ||
            access.optString("profile") != expected.profile ||
            access.optLong("expires") != expected.expiresAt) {
            return@synchronized false
        }
        write(state.put("access", JSONObject()
            .put("id", value.deviceId)
            .put("profile", value.profile)
            .put("expires", value.expiresAt)))
        true
    }

    /** True while a recovery is unfinished. */
    override fun recoveryInProgress(): Boolean = synchronized(storageLock) {
        read().optBoolean("recovering", false)
    }

    /** True once a Google link has been recorded. */
    fun googleLinked(): Boolean = synchronized(storageLock) {
        read().optBoolean("googleLinked", false)
    }

    /** Cached e-mail display hint, or null. */
    fun emailHint(): String? = synchronized(storageLock) {
        read().optString("emailHint").takeIf(String::isNotEmpty)
    }

    /** Cached account id, only while the current access is the one it was cached for, or null. */
    fun accountId(): String? = synchronized(storageLock) {
        val state = read()
        val access = state.optJSONObject("access")?.optString("id") ?: return@synchronized null
        // The cached id is tied to the device id it was saved for. After the access changes to
        // another device, this returns null until the id is cached again.
        if (access != state.optString("publicAccountDevice")) return@synchronized null
        val value = state.optString("publicAccountId")
        // Only 9 to 12 ASCII digits pass. For example, "12345678" yields null.
        if (!Regex("[0-9]{9,12}").matches(value)) null else value
    }

    fun cacheAccountId(id: String?, devices: List<String>) = synchronized(storageLock) {
        val state = read()
        val current = state.optJSONObject("access")?.optString("id")
        // Invalid ids and calls where the current access id isn't in devices are ignored silently.
        // With no access stored, current is null and can't be in the list.
        if (id == null || !Regex("[0-9]{9,12}").matches(id) ||
            current !in devices) return@synchronized
        write(state.put("publicAccountId", id)
            .put("publicAccountDevice", current))
    }

    fun cacheEmailHint(hint: String?) = synchronized(storageLock) {
        val state = read()
        // Hints are cut to their first 254 characters, and null removes the cached hint.
        if (hint == null) state.remove("emailHint") else state.put("emailHint", hint.take(254))
        write(state)
    }

    /**
     * Clear the whole local activation state. Requires a stored access.
     */
    fun signOutLocally() = synchronized(storageLock) {
        check(read().has("access"))
        // Every key is dropped, including the recovery code and cached values, but the Keystore
        // key stays.
        write(JSONObject())
    }

    /**
     * Continue an unfinished recovery that has no access yet as a pairing.
     */
    fun resumeRecoveryAsPairing() = synchronized(storageLock) {
        val state = read()
        // Only a recovery that has a code and no access yet can switch. The recovering flag stays
        // set, as completePairing requires.
        check(state.optBoolean("recovering") && state.has("recovery") &&
            !state.has("access"))
        write(state.put("pairing", true))
    }

    override fun pairingInProgress(): Boolean = synchronized(storageLock) {
        read().optBoolean("pairing", false)
    }

    override fun beginPairing(secret: String) = synchronized(storageLock) {
        val state = read()
        // Starting requires a state with no recovery code and no access.
        check(!state.has("recovery") && !state.has("access"))
        // The secret must be "m24r_" followed by exactly 64 lowercase hex digits.
        check(Regex("m24r_[a-f0-9]{64}").matches(secret))
        write(state.put("recovery", secret)
            .put("recovering", true)
            .put("pairing", true))
    }

    override fun completePairing(access: Access) = synchronized(storageLock) {
        val state = read()
        check(state.optBoolean("pairing") && state.optBoolean("recovering") &&
            state.has("recovery") && !state.has("access"))
        state.put("access", JSONObject()
            .put("id", access.deviceId)
            .put("profile", access.profile)
            .put("expires", access.expiresAt))
        state.remove("recovering")
        state.remove("pairing")
        // Any replacement id left from the recovery this pairing came from is discarded.
        state.remove("replacement")
        write(state)
    }

    override fun clearPairing() = synchronized(storageLock) {
        val state = read()
        // Aborting removes the code and both flags, but leaves any saved replacement id and cached
        // values.
        check(state.optBoolean("pairing") && !state.has("access"))
        state.remove("recovery")
        state.remove("pairing")
        state.remove("recovering")
        write(state)
    }

    /**
     * Record that the account is linked with Google; only a flag is stored.
     */
    fun markGoogleLinked() = synchronized(storageLock) {
        val state = read()
        check(state.has("recovery") && state.has("access") &&
            !state.optBoolean("recovering"))
        write(state.put("googleLinked", true))
    }

    override fun beginRecovery(secret: String) {
        synchronized(storageLock) {
            val state = read()
            // Same preconditions as beginPairing, but the pairing flag is not set.
            check(!state.has("recovery") && !state.has("access"))
            check(Regex("m24r_[a-f0-9]{64}").matches(secret))
            write(state.put("recovery", secret).put("recovering", true))
        }
    }

    /** Device id saved for an unfinished recovery, or null. */
    override fun pendingReplacement(): String? = synchronized(storageLock) {
        read().optString("replacement").takeIf(String::isNotEmpty)
    }

    override fun savePendingReplacement(deviceId: String) {
        synchronized(storageLock) {
            val state = read()
            check(state.optBoolean("recovering") && !state.has("access"))
            // Once saved, the replacement id can't change to another one.
            check(!state.has("replacement") ||
                state.getString("replacement") == deviceId)
            write(state.put("replacement", deviceId))
        }
    }

    override fun completeRecovery(access: Access) {
        synchronized(storageLock) {
            val state = read()
            // Completion needs a replacement id saved by savePendingReplacement.
            check(state.optBoolean("recovering") && state.has("recovery") &&
                state.has("replacement") && !state.has("access"))
            state.put("access", JSONObject()
                .put("id", access.deviceId)
                .put("profile", access.profile)
                .put("expires", access.expiresAt))
            state.remove("recovering")
            state.remove("replacement")
            // A completed recovery always marks the account as Google-linked.
            state.put("googleLinked", true)
            write(state)
        }
    }

    companion object {
        // One process-wide lock guards every read and write of the activation file.
        private val storageLock = Any()
    }
}
