/*
 * Serializable comment record carrying author details, role, like and dislike counts, and the
 * current user's own reaction flags.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Replies are nested Comment values, so a thread forms a tree, while replyCount is kept as a
 * separate field.
 */
@Serializable
data class Comment(
    val id: String,
    val text: String,
    val authorId: String,
    val authorName: String,
    val authorImage: String? = null,
    val role: CommentAuthorRole = CommentAuthorRole.STUDENT,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val createdAt: String,
    val replies: List<Comment> = emptyList(),
    val replyCount: Int = 0,
    val userLiked: Boolean = false,
    val userDisliked: Boolean = false,
    val isAiReply: Boolean = false
)
