/*
 * Seals access bytes with AES-GCM under a caller-supplied key, binding a fixed associated-data
 * label so blobs sealed with another label fail authentication.
 */
package m24.client

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AccessEnvelope {
    const val MAX_BYTES = 32_768
    private val aad = "M24.activation.v1".toByteArray(Charsets.UTF_8)

    // Layout: version byte, 12-byte IV, ciphertext with 16-byte tag.
    fun encrypt(plaintext: ByteArray, key: SecretKey): ByteArray {
        // Reserving 29 bytes keeps the sealed blob at most MAX_BYTES, the same bound that decrypt
        // enforces.
        require(plaintext.size <= MAX_BYTES - 29) { "Access exceeds safe size" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        check(cipher.iv.size == 12)
        cipher.updateAAD(aad)
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(plaintext)
    }

    fun decrypt(blob: ByteArray, key: SecretKey): ByteArray {
        // 29 bytes is the smallest valid blob, holding version, IV and tag with empty plaintext,
        // and bytes 1 to 12 are the IV.
        require(blob.size in 29..MAX_BYTES && blob[0] == 1.toByte()) {
            "Invalid access envelope"
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, blob.copyOfRange(1, 13)),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(blob.copyOfRange(13, blob.size))
    }
}
