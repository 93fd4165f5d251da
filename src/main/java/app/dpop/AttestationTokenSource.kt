/*
 * Contract for suspending producers of a nonce-bound token, or null.
 */
package app.dpop

interface AttestationTokenSource {
    suspend fun createToken(nonce: String): String?
}
