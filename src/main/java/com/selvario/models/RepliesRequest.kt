/*
 * Serializable request for one page of replies to a comment, defaulting to page 1 with 10 items.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RepliesRequest(
    val commentId: String,
    val page: Int = 1,
    val limit: Int = 10
)
