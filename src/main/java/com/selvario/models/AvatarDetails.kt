/*
 * Serializable avatar metadata whose fields all default to null, so missing keys still decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AvatarDetails(
    val url: String? = null,
    val key: String? = null,
    val bucket: String? = null,
    val size: Long? = null,
    val contentType: String? = null
)
