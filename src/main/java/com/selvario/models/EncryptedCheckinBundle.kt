/*
 * Serializable check-in bundle; all three strings are required, so decoding fails if one is
 * missing.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedCheckinBundle(
    val nonce: String,
    val clientEcdhPublicKey: String,
    val encryptedPayload: String
)
