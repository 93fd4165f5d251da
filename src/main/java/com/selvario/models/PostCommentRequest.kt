/*
 * Serializable payload of an item id and text, with a parent id that defaults to null when left
 * out.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentRequest(
    val itemId: String,
    val text: String,
    val parentId: String? = null
)
