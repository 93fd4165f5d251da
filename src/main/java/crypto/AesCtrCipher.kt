package crypto

import app.token.TokenProvider
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.AES
import kotlin.io.encoding.Base64

// AES-CTR cipher backed by dev.whyoleg.cryptography.
object AesCtrCipher {

    // Raw AES key bytes decoded from Base64
    private val keyBytes: ByteArray = Base64.decode(TokenProvider.key)

    // Default crypto provider (resolved once, reused)
    private val provider: CryptographyProvider = CryptographyProvider.Default

    private val ctrCipher: AES.CTR = provider.get(AES.CTR)

    /**
     * Rebuilds the key from keyBytes on every call, so encrypt and decrypt each decode it again.
     * Invalid Base64 in TokenProvider.key throws when this object is first used, not here.
     */
    suspend fun loadKey(): AES.CTR.Key {
        return ctrCipher.keyDecoder().decodeFromByteArray(
            AES.Key.Format.RAW,
            keyBytes
        )
    }

    // Encrypt plaintext bytes
    suspend fun encrypt(data: ByteArray): ByteArray {
        val aesKey = loadKey()
        val cipher = aesKey.cipher()
        return cipher.encrypt(data)
    }

    // Decrypt ciphertext bytes
    suspend fun decrypt(data: ByteArray): ByteArray {
        // Pass output of encrypt using the same key bytes.
        val aesKey = loadKey()
        val cipher = aesKey.cipher()
        return cipher.decrypt(data)
    }
}
