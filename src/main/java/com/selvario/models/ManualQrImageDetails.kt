/*
 * Serializable optional image URL and description; absent fields decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualQrImageDetails(
    val imageUrl: String? = null,
    val description: String? = null
)
