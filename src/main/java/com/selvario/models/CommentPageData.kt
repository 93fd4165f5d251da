/*
 * One serializable page of comments; missing keys decode as an empty first page.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentPageData(
    val comments: List<Comment> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false
)
