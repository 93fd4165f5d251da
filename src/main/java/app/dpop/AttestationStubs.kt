/*
 * Supplies an AttestationTokenSource whose createToken always returns null.
 */
package app.dpop

fun createNullTokenSource(): AttestationTokenSource = object : AttestationTokenSource {
    override suspend fun createToken(nonce: String): String? = null
}
