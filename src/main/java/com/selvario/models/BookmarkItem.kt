/*
 * Holds one bookmark's serializable fields; any key missing from the input decodes to null.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookmarkItem(
    @SerialName("_id")
    val id: String? = null,
    val timestamp: Int? = null,
    val note: String? = null,
    val createdAt: String? = null,
)
