/*
 * Encrypts files with an AES-256 key held in the Android Keystore under a fixed alias, and
 * decrypts them back into memory. encrypt writes a 4-byte IV length, then the IV in the clear,
 * then the GCM ciphertext with its tag. decryptToBytes reads that same layout in the same order.
 * Both directions get their key through getOrCreateKey, which generates the key on first use.
 */
package nl.obnerix.bonnen.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CryptoManager {
    private val alias = "obnerix_receipt_key_v1"

    fun encrypt(source: File, target: File) {
        target.parentFile?.mkdirs()
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        DataOutputStream(BufferedOutputStream(target.outputStream())).use { output ->
            val iv = cipher.iv
            output.writeInt(iv.size)
            output.write(iv)
            // Closing this inner stream finishes the cipher, which appends the GCM tag before the
            // file itself is closed.
            CipherOutputStream(output, cipher).use { encrypted ->
                source.inputStream().buffered().use { input -> input.copyTo(encrypted) }
            }
        }
    }

    fun decryptToBytes(source: File): ByteArray =
        DataInputStream(BufferedInputStream(source.inputStream())).use { input ->
            val ivSize = input.readInt()
            // The header length is checked before any array is allocated, so a damaged or foreign
            // file fails here and not with an arbitrary allocation.
            require(ivSize in 12..32) { "Ongeldig versleuteld bestand" }
            val iv = ByteArray(ivSize)
            input.readFully(iv)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            }
            val output = ByteArrayOutputStream()
            // The whole plaintext is collected in memory, so the result is only as large as the
            // heap allows.
            CipherInputStream(input, cipher).use { decrypted -> decrypted.copyTo(output) }
            output.toByteArray()
        }

    private fun getOrCreateKey(): SecretKey {
        // The Android Keystore must be loaded with null before entries can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        // A missing alias, or an entry that is not a SecretKey, falls through to here. The
        // Keystore then stores the new key under the alias.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
