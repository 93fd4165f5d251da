/*
 * Three authentication outcomes: tokens obtained, still pending, or no tokens.
 */
package app.auth

import io.ktor.client.plugins.auth.providers.BearerTokens

sealed class AuthResult {
    data class Success(val tokens: BearerTokens) : AuthResult()
    object Pending : AuthResult()
    object NoTokens : AuthResult()
}
