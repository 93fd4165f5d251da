/*
 * Serializable nonce reply wrapping NonceData; success and data must be present, while contactInfo
 * may be absent and then stays null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NonceResponse(
    val success: Boolean,
    val data: NonceData,
    val contactInfo: ErrorDataResponse? = null,
)
