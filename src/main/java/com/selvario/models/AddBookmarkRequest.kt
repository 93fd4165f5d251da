package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Add bookmark request body
 */
@Serializable
data class AddBookmarkRequest(
    val timestamp: Int,
    val note: String
)
