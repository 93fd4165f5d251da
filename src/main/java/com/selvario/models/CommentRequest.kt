/*
 * Serializable comment query for one item; only itemId has no default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentRequest(
    val itemId: String,
    val page: Int = 1,
    val limit: Int = 20,
    val sort: String = "top"
)
