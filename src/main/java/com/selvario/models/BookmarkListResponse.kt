/*
 * Envelope holding a bookmark list plus a success flag and count.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class BookmarkListResponse(
    val success: Boolean? = null,
    val count: Int? = null,
    val data: List<BookmarkItem>? = null,
)
