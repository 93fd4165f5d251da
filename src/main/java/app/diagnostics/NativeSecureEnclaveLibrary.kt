package app.diagnostics

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Pointer

/**
 * JNA interface for the native Secure Enclave + Code Signing library.
 * Provides key generation, signing, ECDH and code signature checking.
 */
internal interface NativeSecureEnclaveLibrary : Library {
    // Secure Enclave key operations
    fun saral_se_ensure_key(tagPtr: String, isKeyAgreement: Int): Int
    fun saral_se_is_hardware_backed(): Int
    /**
     * SecureEnclave treats the return as the byte count written, e.g. 65 for a public key. Any
     * other value is an error code.
     */
    fun saral_se_get_public_key(tagPtr: String, outBuf: Memory, capacity: Int): Int
    fun saral_se_sign_hash(tagPtr: String, hashPtr: Memory, hashLen: Int, outBuf: Memory, capacity: Int): Int
    fun saral_se_ecdh(tagPtr: String, peerPubPtr: Memory, peerPubLen: Int, outBuf: Memory, capacity: Int): Int
    fun saral_se_delete_key(tagPtr: String): Int

    // Code signing
    fun saral_se_check_code_signature(bundlePathPtr: String): Int
    /**
     * The returned JSON string is native memory and must be released with saral_free_string.
     */
    fun saral_get_code_signing_info(): Pointer?
    fun saral_free_string(ptr: Pointer?)
}
