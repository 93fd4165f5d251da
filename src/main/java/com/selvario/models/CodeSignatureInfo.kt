/*
 * Holds a required status plus the signer's optional SHA-256 thumbprint and common name.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CodeSignatureInfo(
    val status: String,
    val signerThumbprintSha256: String? = null,
    val signerCommonName: String? = null
)
