package app.dpop

import com.selvario.models.EncryptedCheckinBundle

/**
 * Interface for attestation and encryption implementations
 */
interface AttestationProvider {
    /**
     * Fetch nonce from the server
     */
    suspend fun fetchNonce(baseUrl: String): String
    
    /**
     * Create DPoP proof for a request
     */
    suspend fun createProof(httpMethod: String, requestUri: String, thumbprint: String, accessToken: String?): String
    
    /**
     * Sign arbitrary data
     */
    suspend fun signData(data: String): ByteArray
    
    /**
     * Encrypt checkin bundle for server communication
     */
    fun encryptCheckinBundle(clientKey: String, serverKey: String, payload: String): EncryptedCheckinBundle?
    
    /**
     * Get key ID
     */
    fun getKeyId(): String
}
