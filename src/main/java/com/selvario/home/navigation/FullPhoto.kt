/*
 * Wraps a single image URL so it can be serialized on its own.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class FullPhoto(
    val imageUrl: String
)
