package com.selvario.models

import kotlinx.serialization.Serializable

// ======================== Comment API Models ========================

@Serializable
data class CommentResponse(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: CommentPageData? = null
)
