/*
 * Serializable request pairing a comment id with an action given as a plain string.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentActionRequest(
    val commentId: String,
    val action: String
)
