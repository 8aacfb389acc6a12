/*
 * Stand-in for the device keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks
 * ("AndroidKeyStore not found"). A KeyStore holds secret keys by alias, and an AES KeyGenerator
 * takes the KeyGenParameterSpec (alias, key size) and stores the new key under that alias, as the
 * device does. Keys live in memory only. The host side (tests and runs) installs it; the app's code
 * does not know it.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the device keystore") {
    init {
        put("KeyStore.$NAME", KeyStoreStandIn::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorStandIn::class.java.name)
    }

    companion object {
        private const val NAME = "AndroidKeyStore"
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        /** Replaces any earlier copy, which another class loader may have installed. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

class AesKeyGeneratorStandIn : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

    /**
     * The device keystore hides key material (getEncoded gives null) and limits each key to the
     * spec's purposes, block modes and paddings. Unlike it, this returns raw AES bytes and uses
     * only the spec's alias and size.
     */
    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialized" }
        val key = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
        AndroidKeyStoreProvider.keys[spec.keystoreAlias] = key
        return key
    }
}

class KeyStoreStandIn : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * This gives null here, whereas the device keystore gives each entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are made by the KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are made by the KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("No certificates")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("Keys stay in memory")
}
