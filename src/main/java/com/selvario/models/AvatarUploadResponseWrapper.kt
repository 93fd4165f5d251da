/*
 * Serializable avatar upload reply; every field defaults to null, so replies that omit any key
 * still decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUploadResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val statusCode: Int? = null,
    val data: AvatarUploadResponseData? = null
)
