/*
 * Serializable pair of a nonce and the server's ECDH public key; both are required strings.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NonceData(
    val nonce: String,
    val serverEcdhPublicKey: String,
)
