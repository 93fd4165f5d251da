/*
 * Serializable page of reply comments; absent fields default to an empty list, zero and false.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RepliesPageData(
    val replies: List<Comment> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false
)
