/*
 * Serializable response envelope; every field defaults to null, so partial payloads still decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleVerifyResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: AppleVerifyResponse? = null
)
