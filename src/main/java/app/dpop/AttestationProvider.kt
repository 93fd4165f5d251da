package app.dpop

import com.selvario.models.EncryptedCheckinBundle

/**
 * Interface for attestation and encryption implementations
 */
interface AttestationProvider {
    /**
     * Attest the signing key, bound to the server's nonce
     */
    suspend fun attest(nonce: String): String
    
    /**
     * Create DPoP proof for a request
     */
    suspend fun createProof(httpMethod: String, requestUri: String, thumbprint: String, accessToken: String?): String
    
    /**
     * Decrypt a video key bundle
     */
    suspend fun decryptVideoKey(bundle: String): ByteArray
    
    /**
     * Encrypt checkin bundle for server communication
     */
    fun encryptCheckinBundle(nonce: String, serverPublicKey: String, plaintext: String): EncryptedCheckinBundle?
    
    /**
     * Get key ID
     */
    fun getKeyId(): String
}
