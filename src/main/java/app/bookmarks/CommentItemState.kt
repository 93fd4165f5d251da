/*
 * Wraps a comment with its reply thread, reply paging and local like overrides, and picks one
 * instructor or AI reply to highlight.
 */
package app.bookmarks

import com.selvario.models.Comment
import com.selvario.models.CommentAuthorRole
import kotlin.ranges.coerceAtLeast

data class CommentItemState(
    val comment: Comment,
    val isExpanded: Boolean = false,
    val replies: List<CommentItemState> = emptyList(),
    val isLoadingReplies: Boolean = false,
    val hasMoreReplies: Boolean = false,
    val repliesPage: Int = 1,
    val localLikes: Int = -1,
    val localDislikes: Int = -1,
    val localLiked: Boolean? = null,
    val localDisliked: Boolean? = null,
) {
    /**
     * Negative local counts and null local flags mean no override, so the comment's own values
     * show.
     */
    val likeCount: Int get() = if (localLikes >= 0) localLikes else comment.likes
    val dislikeCount: Int get() = if (localDislikes >= 0) localDislikes else comment.dislikes
    val isLiked: Boolean get() = localLiked ?: comment.userLiked
    val isDisliked: Boolean get() = localDisliked ?: comment.userDisliked

    fun findInstructorOrAiReply(): CommentItemState? {
        if (replies.isEmpty()) return null
        // An instructor reply wins over an AI reply, taking the first match in list order.
        return replies.firstOrNull { it.comment.role == CommentAuthorRole.INSTRUCTOR }
            ?: replies.firstOrNull { it.comment.role == CommentAuthorRole.AI }
    }

    fun getHiddenReplyCount(): Int {
        val totalHidden = comment.replyCount
        val highlightedCount = if (findInstructorOrAiReply() != null) 1 else 0
        // Example: replyCount 5 with a highlighted reply gives 4, and replyCount 0 with one gives
        // 0, not -1.
        return (totalHidden - highlightedCount).coerceAtLeast(0)
    }
}
