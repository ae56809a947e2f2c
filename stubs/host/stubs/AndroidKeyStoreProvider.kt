/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
 * with a KeyStore holding secret keys by alias in memory and an AES KeyGenerator that honours the
 * KeyGenParameterSpec's alias and key size. Software keys only; the host side registers it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    init {
        putService(Factory(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(Factory(this, "KeyGenerator", "AES") { Generator() })
    }

    private class Factory(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Service(provider, type, algorithm, Factory::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not when the key was made. The device keystore keeps a
         * creation date per entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and key size are read. Purposes, block modes, paddings and
            // user-authentication rules in the spec are ignored here, while the device keystore
            // enforces them when the key is used.
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised" }
            val bytes = ByteArray(spec.keySize.takeIf { it > 0 }?.div(8) ?: 32).also(random::nextBytes)
            // The key is a plain SecretKeySpec whose bytes getEncoded returns. Device keystore
            // keys give null from getEncoded.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider in place of any earlier copy; keys stay for the JVM's life, as on a device. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
