/*
 * Serializable result of a comment action; both fields may be absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentActionResponse(
    val statusCode: Int? = null,
    val message: String? = null
)
