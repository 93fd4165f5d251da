package app.diagnostics

import com.selvario.models.CodeSigningInfo
import com.sun.jna.Memory
import com.sun.jna.Native
import kotlinx.serialization.json.Json

/**
 * Access to the macOS Secure Enclave through the native Secure Enclave library.
 */
object SecureEnclave {

    /**
     * There is no fallback here. A load failure surfaces from the first call that touches the
     * library, and because lazy keeps no value on failure, the load is retried on the next call.
     */
    private val nativeLibrary: NativeSecureEnclaveLibrary by lazy {
        Native.load("SaralSecureEnclave", NativeSecureEnclaveLibrary::class.java)
    }

    /**
     * Any unlisted code maps to the generic message. This includes a wrong byte count such as 32
     * from getPublicKey, which gives "Unknown error (code=32)".
     */
    private fun errorMessage(code: Int): String = when (code) {
        -1 -> "Secure Enclave unavailable on this Mac"
        -2 -> "Key not found"
        -3 -> "Security framework operation failed"
        -5 -> "Invalid input parameters"
        else -> "Unknown error (code=$code)"
    }

    /**
     * Ensure a Secure Enclave key with the given tag exists.
     * @param tag Application-defined tag string
     * @param isKeyAgreement true for ECDH key agreement, false for signing only
     */
    fun ensureKey(tag: String, isKeyAgreement: Boolean) {
        val result = nativeLibrary.saral_se_ensure_key(tag, if (isKeyAgreement) 1 else 0)
        // Zero is the only success code.
        if (result != 0) throw SecureEnclaveException(errorMessage(result), result)
    }

    /**
     * Check if Secure Enclave is available on this Mac.
     */
    fun isHardwareBacked(): Boolean {
        return nativeLibrary.saral_se_is_hardware_backed() == 1
    }

    /**
     * Export the public key for a tag as a 65-byte uncompressed EC point: 0x04 || X || Y.
     */
    fun getPublicKey(tag: String): ByteArray {
        val buf = Memory(65)
        // Success means exactly 65 bytes were written. A short count or a negative code throws.
        val result = nativeLibrary.saral_se_get_public_key(tag, buf, 65)
        if (result != 65) throw SecureEnclaveException(errorMessage(result), result)
        return buf.getByteArray(0, 65)
    }

    /**
     * Sign a pre-hashed SHA-256 digest with the Secure Enclave key.
     * @param hash Must be exactly 32 bytes (SHA-256 output)
     * @return 64-byte signature
     */
    fun signHash(tag: String, hash: ByteArray): ByteArray {
        // Checked before any native memory is allocated, so a wrong length never reaches the
        // library.
        require(hash.size == 32) { "Expected 32-byte SHA-256 hash, got ${hash.size}" }
        val hashBuf = Memory(32)
        hashBuf.write(0, hash, 0, 32)
        val outBuf = Memory(64)
        val result = nativeLibrary.saral_se_sign_hash(tag, hashBuf, 32, outBuf, 64)
        if (result != 64) throw SecureEnclaveException(errorMessage(result), result)
        return outBuf.getByteArray(0, 64)
    }

    /**
     * Perform ECDH key agreement with the Secure Enclave key and a peer's public key.
     * @param peerPublicKey 65-byte uncompressed EC point (0x04 || X || Y)
     * @return 32-byte shared secret
     */
    fun deriveSharedSecret(tag: String, peerPublicKey: ByteArray): ByteArray {
        // Both the length and the leading 0x04 byte are checked before the native call.
        require(peerPublicKey.size == 65 && peerPublicKey[0] == 0x04.toByte()) {
            "Expected 65-byte uncompressed EC point (0x04||X||Y)"
        }
        val peerBuf = Memory(65)
        peerBuf.write(0, peerPublicKey, 0, 65)
        val outBuf = Memory(32)
        val result = nativeLibrary.saral_se_ecdh(tag, peerBuf, 65, outBuf, 32)
        if (result != 32) throw SecureEnclaveException(errorMessage(result), result)
        return outBuf.getByteArray(0, 32)
    }

    // ── Code Signing ──

    /**
     * Check if the app bundle at [bundlePath] has a valid code signature.
     * @return true if signature is valid, false otherwise or on error
     */
    fun isCodeSignatureValid(bundlePath: String): Boolean {
        return try {
            // Zero means valid. Any other status, or an Exception, returns false, so callers
            // cannot tell an invalid signature from a failed check.
            nativeLibrary.saral_se_check_code_signature(bundlePath) == 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Get the code signing info of the currently running process as a [CodeSigningInfo].
     */
    fun getCodeSigningInfo(): CodeSigningInfo {
        val ptr = nativeLibrary.saral_get_code_signing_info()
        // A null pointer becomes an empty JSON object. Malformed JSON falls back to
        // CodeSigningInfo() below.
        val json = ptr?.getString(0) ?: "{}"
        // The string has already been read into a Kotlin String, so the native buffer can be
        // released here.
        nativeLibrary.saral_free_string(ptr)
        return runCatching {
            Json.decodeFromString(CodeSigningInfo.serializer(), json)
        }.getOrDefault(CodeSigningInfo())
    }

    /**
     * statusCode keeps the raw native code behind the message.
     */
    class SecureEnclaveException(message: String, private val statusCode: Int) : Exception(message)
}
