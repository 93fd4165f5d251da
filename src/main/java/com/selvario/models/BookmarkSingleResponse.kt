/*
 * Envelope holding one bookmark plus a success flag and message; absent fields become null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class BookmarkSingleResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val data: BookmarkItem? = null,
)
