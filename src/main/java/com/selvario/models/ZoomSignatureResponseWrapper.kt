/*
 * Envelope around a signature response, with optional status code and message.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ZoomSignatureResponseWrapper(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: ZoomSignatureResponse? = null
)
