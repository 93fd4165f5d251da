/*
 * Serializable response holding an optional status code, message and Comment; missing fields
 * default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentResponse(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: Comment? = null,

    ) {
    companion object
}
