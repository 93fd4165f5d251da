/*
 * Serializable pairing of a platform string with its URL, both optional.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SocialLink(
    val platform: String? = null,
    val url: String? = null
)
