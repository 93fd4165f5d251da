/*
 * Serializable pairing of an avatar string with AvatarDetails, both defaulting to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUploadResponseData(
    val avatar: String? = null,
    val avatarDetails: AvatarDetails? = null
)
