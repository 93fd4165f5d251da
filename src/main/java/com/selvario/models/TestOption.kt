/*
 * Serializable test option with an id, optional text and optional image URL.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TestOption(
    val id: String? = null,
    val text: String? = null,
    val imageUrl: String? = null
)
