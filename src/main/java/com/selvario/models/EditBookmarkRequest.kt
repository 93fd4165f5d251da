/*
 * Serializable bookmark edit body; both fields are optional and default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EditBookmarkRequest(
    val note: String? = null,
    val timestamp: Int? = null
)
