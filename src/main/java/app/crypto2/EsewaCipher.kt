/*
 * Encrypts and decrypts string fields with AES-GCM and builds HTTP Basic headers. encrypt and
 * decrypt share one layout: a 12-byte random IV followed by the ciphertext and its 128-bit tag, so
 * decrypt reads the IV back from the front.
 */
package app.crypto2

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The field cipher of eSewa's mobile API. Neither eSewa's algorithm nor its key is in this repo:
 * fields travel as Base64(iv + AES-GCM ciphertext) under the key given in the system property
 * "esewa.cipher.key" (Base64, the eSewa host's own), and without it every eSewa call fails.
 */
object EsewaCipher {
    val instance: EsewaCipher get() = this

    private const val IV_SIZE = 12
    private val random = SecureRandom()

    /**
     * The property is read on every call, so a key set after startup still takes effect; a decoded
     * key that is not 16, 24 or 32 bytes makes cipher.init throw.
     */
    private fun key(): SecretKeySpec {
        val encoded = System.getProperty("esewa.cipher.key")
            ?: throw IllegalStateException("The eSewa cipher key (esewa.cipher.key) is not set")
        return SecretKeySpec(Base64.getDecoder().decode(encoded), "AES")
    }

    fun encrypt(value: String): String {
        // A fresh random IV on every call keeps two encryptions of the same text under one key
        // from repeating an IV, which GCM must never do.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(value.toByteArray()))
    }

    /** Throws when [value] is not a value this cipher made, e.g. plain text. */
    fun decrypt(value: String): String {
        val bytes = Base64.getDecoder().decode(value)
        // Values of 12 bytes or fewer fail here with IllegalArgumentException, before the cipher
        // is touched.
        require(bytes.size > IV_SIZE) { "Not an encrypted value" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        // doFinal checks the tag first, so a changed value or a different key throws
        // AEADBadTagException instead of returning garbled text.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    /**
     * Example: id "a" and secret "b" encode "a:b" and give "Basic YTpi".
     */
    fun basicAuth(id: String, secret: String): String =
        "Basic " + Base64.getEncoder().encodeToString("$id:$secret".toByteArray())
}
