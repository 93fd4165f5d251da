/*
 * Holds the comment screen's state for one post in a single state flow and changes it only through
 * copy-based updates. The top-level list is fetched in pages of 20, in the chosen sort order: a
 * reset replaces the list and a next page appends to it. Replies are fetched per comment and kept
 * inside that comment's item. Likes and dislikes change the shown counts first, and only then send
 * the action to the server. setPostId must run first, because loading and posting do nothing while
 * postId is blank.
 */
package app.bookmarks

import app.network3.CommentApiClient
import app.result.ApiResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.Comment
import com.selvario.models.CommentActionRequest
import com.selvario.models.CommentRequest
import com.selvario.models.PostCommentRequest
import com.selvario.models.RepliesRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommentsViewModel(
    private val api: CommentApiClient
) : ViewModel() {

    /**
     * Every change goes through update with copy, so concurrent coroutines each apply their change
     * to the latest value.
     */
    private val _state = MutableStateFlow(CommentUiState())
    val stateFlow: StateFlow<CommentUiState> = _state.asStateFlow()

    /**
     * Stays blank until setPostId runs, so loadComments and postComment return early before then.
     */
    private var postId: String = ""
    /**
     * One-based page of top-level comments. It goes back to 1 on a post or sort change and is
     * raised by loadMore.
     */
    private var page = 1
    private var loadJob: Job? = null

    /**
     * The early return skips a reload only when the list already has items, so calling again with
     * the same id after an empty or failed load fetches page 1 again.
     */
    fun setPostId(newPostId: String) {
        if (postId == newPostId && _state.value.comments.isNotEmpty()) return
        postId = newPostId
        page = 1
        loadComments(reset = true)
    }

    private fun loadComments(reset: Boolean) {
        if (postId.isBlank()) return

        // A reset cancels a next page still on its way, which loadJob holds, so that stale page is
        // not appended to the new list.
        if (reset) loadJob?.cancel()
        // The loading flag is chosen by reset: isLoading for a fresh list, isLoadingMore for an
        // appended page.
        val job = viewModelScope.launch {
            if (reset) {
                _state.update {
                    it.copy(
                        isLoading = true,
                        errorMessage = null
                    )
                }
            } else {
                _state.update { it.copy(isLoadingMore = true) }
            }

            // The sort is read from state when the coroutine runs. setSortOrder stores its new
            // sort before calling here, so that sort is the one sent.
            when (val res = api.fetchComments(CommentRequest(postId, page, 20, _state.value.sort.apiValue))) {
                is ApiResult.SuccessResult -> {
                    // A success with no body gives an empty list and hasMore false, and keeps the
                    // previous totalCount.
                    val commentData = res.data?.data
                    val newItems = commentData?.comments.orEmpty().map { it.toCommentItem() }
                    _state.update { current ->
                        current.copy(
                            comments = if (reset) newItems else current.comments + newItems,
                            isLoading = false,
                            isLoadingMore = false,
                            hasMore = commentData?.hasMore ?: false,
                            totalCount = commentData?.total ?: current.totalCount,
                            errorMessage = null
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            errorMessage = res.errorMessage
                        )
                    }
                }

                else -> {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isLoadingMore = false
                        )
                    }
                }
            }
        }
        // Only next-page jobs are stored. A reset job is never stored, so the cancel above cannot
        // stop a later reset.
        if (!reset) loadJob = job
    }

    fun loadMore() {
        val current = _state.value
        // For example, with hasMore true and no page in flight, page 1 becomes 2. A second tap
        // while page 2 loads is ignored because isLoadingMore is set.
        if (!current.isLoadingMore && current.hasMore) {
            loadJob?.cancel()
            // loadComments keeps the page's own job in loadJob, so a reset can cancel it.
            viewModelScope.launch {
                page++
                loadComments(reset = false)
            }
        }
    }

    fun setSortOrder(sort: CommentSortOrder) {
        // Picking the order already shown does nothing, so the list and page are kept.
        if (_state.value.sort == sort) return
        _state.update { it.copy(sort = sort) }
        page = 1
        loadComments(reset = true)
    }

    fun postComment(text: String, parentId: String?) {
        // Blank text is dropped before any request, and the text is trimmed before it is sent.
        if (text.isBlank() || postId.isBlank()) return

        viewModelScope.launch {
            _state.update { it.copy(isPosting = true, postError = null) }

            when (val res = api.postComment(PostCommentRequest(postId, text.trim(), parentId))) {
                is ApiResult.SuccessResult -> {
                    // A success without a comment only clears the posting flag, and the list is
                    // left as it was.
                    val newComment = res.data?.data ?: return@launch _state.update { it.copy(isPosting = false) }

                    // A new top-level comment goes at the head of the list and raises totalCount
                    // by one. A reply changes only its parent's replyCount.
                    if (parentId == null) {
                        _state.update { current ->
                            current.copy(
                                comments = listOf(newComment.toCommentItem()) + current.comments,
                                totalCount = current.totalCount + 1,
                                isPosting = false
                            )
                        }
                    } else {
                        // Replies the server counts but that were never fetched are read from
                        // page 1, so the new reply is not left alone in the thread.
                        val parent = _state.value.comments.firstOrNull { it.comment.id == parentId }
                        // loadReplies runs in its own coroutine. When its page-1 result arrives,
                        // it replaces the parent's replies, because page equals 1.
                        if (parent != null && parent.replies.isEmpty() && parent.comment.replyCount > 0) loadReplies(parentId, 1)
                        _state.update { current ->
                            current.copy(
                                comments = current.comments.map {
                                    // The matched parent gets replyCount plus one, is expanded,
                                    // and gets the new reply at the end.
                                    if (it.comment.id == parentId) {
                                        it.copy(
                                            comment = it.comment.copy(replyCount = it.comment.replyCount + 1),
                                            isExpanded = true,
                                            replies = it.replies + newComment.toCommentItem()
                                        )
                                    } else {
                                        it
                                    }
                                },
                                isPosting = false
                            )
                        }
                    }
                }

                is ApiResult.ErrorResult -> {
                    _state.update {
                        it.copy(isPosting = false, postError = res.errorMessage)
                    }
                }

                else -> {
                    _state.update { it.copy(isPosting = false) }
                }
            }
        }
    }

    /**
     * The shown state changes first. The result of the "like" request is not read, so the local
     * state stays as set whatever the server answers.
     */
    fun toggleLike(commentId: String, isReply: Boolean, parentId: String?) {
        updateComments(commentId, isReply, parentId) { item ->
            toggleLikeState(item)
        }

        viewModelScope.launch {
            api.performCommentAction(CommentActionRequest(commentId, "like"))
        }
    }

    /**
     * Same flow as toggleLike, with the "dislike" action and the mirror state change.
     */
    fun toggleDislike(commentId: String, isReply: Boolean, parentId: String?) {
        updateComments(commentId, isReply, parentId) { item ->
            toggleDislikeState(item)
        }

        viewModelScope.launch {
            api.performCommentAction(CommentActionRequest(commentId, "dislike"))
        }
    }

    /**
     * Sends only the action and changes no state.
     */
    fun reportComment(commentId: String) {
        viewModelScope.launch {
            api.performCommentAction(CommentActionRequest(commentId, "report"))
        }
    }

    /**
     * Three cases: collapse an open thread, fetch page 1 when nothing is cached, or reopen the
     * cached replies with no request.
     */
    fun toggleReplies(commentId: String) {
        val item = _state.value.comments.firstOrNull { it.comment.id == commentId } ?: return
        if (item.isExpanded) {
            _state.update { current ->
                current.copy(
                    comments = current.comments.map {
                        if (it.comment.id == commentId) it.copy(isExpanded = false) else it
                    }
                )
            }
        } else if (item.replies.isEmpty()) {
            // A successful fetch also sets isExpanded, so the thread opens only once its replies
            // have arrived.
            loadReplies(commentId, 1)
        } else {
            _state.update { current ->
                current.copy(
                    comments = current.comments.map {
                        if (it.comment.id == commentId) it.copy(isExpanded = true) else it
                    }
                )
            }
        }
    }

    /**
     * Returns when a reply page is already loading or the server reported no more, so taps made
     * while a page loads are dropped.
     */
    fun loadMoreReplies(commentId: String) {
        val item = _state.value.comments.firstOrNull { it.comment.id == commentId } ?: return
        if (!item.isLoadingReplies && item.hasMoreReplies) {
            loadReplies(commentId, item.repliesPage + 1)
        }
    }

    /**
     * The page parameter is the replies page and shadows the class field page, which counts
     * top-level pages.
     */
    private fun loadReplies(commentId: String, page: Int) {
        viewModelScope.launch {
            _state.update { current ->
                current.copy(
                    comments = current.comments.map {
                        if (it.comment.id == commentId) it.copy(isLoadingReplies = true) else it
                    }
                )
            }

            when (val res = api.fetchReplies(RepliesRequest(commentId, page))) {
                is ApiResult.SuccessResult -> {
                    val repliesData = res.data?.data
                    val newReplies = repliesData?.replies.orEmpty().map { it.toCommentItem() }
                    _state.update { current ->
                        current.copy(
                            comments = current.comments.map {
                                if (it.comment.id == commentId) {
                                    // Page 1 replaces the replies and later pages append to them.
                                    // repliesPage records the last page loaded, and
                                    // loadMoreReplies asks for the one after it.
                                    it.copy(
                                        isExpanded = true,
                                        replies = if (page == 1) newReplies else it.replies + newReplies,
                                        isLoadingReplies = false,
                                        hasMoreReplies = repliesData?.hasMore ?: false,
                                        repliesPage = page
                                    )
                                } else {
                                    it
                                }
                            }
                        )
                    }
                }

                else -> {
                    // A failed fetch clears only the loading flag, so cached replies and the
                    // expanded state are kept.
                    _state.update { current ->
                        current.copy(
                            comments = current.comments.map {
                                if (it.comment.id == commentId) it.copy(isLoadingReplies = false) else it
                            }
                        )
                    }
                }
            }
        }
    }

    // Applies the transform to a top-level comment, or to a reply nested under parentId.
    private fun updateComments(
        commentId: String,
        isReply: Boolean,
        parentId: String?,
        transform: (CommentItemState) -> CommentItemState
    ) {
        // Searches one level only: a reply is found only under the top-level item whose id equals
        // parentId, and a reply with a wrong or null parentId is left unchanged.
        _state.update { current ->
            current.copy(
                comments = current.comments.map { item ->
                    if (!isReply && item.comment.id == commentId) {
                        transform(item)
                    } else if (isReply && item.comment.id == parentId) {
                        item.copy(
                            replies = item.replies.map { reply ->
                                if (reply.comment.id == commentId) transform(reply) else reply
                            }
                        )
                    } else {
                        item
                    }
                }
            )
        }
    }

    /**
     * Nested replies that come inside a comment are turned into items recursively. New items start
     * collapsed.
     */
    private fun Comment.toCommentItem(): CommentItemState {
        return CommentItemState(
            comment = this,
            isExpanded = false,
            replies = replies.map { it.toCommentItem() }
        )
    }

    /**
     * With likeCount 5 and not liked, and disliked with dislikeCount 2, the result is localLikes
     * 6, localDislikes 1, liked, not disliked. Pressing again gives localLikes 5, and the dislike
     * stays cleared.
     */
    private fun toggleLikeState(item: CommentItemState): CommentItemState {
        val wasLiked = item.isLiked
        return item.copy(
            localLikes = item.likeCount + if (wasLiked) -1 else 1,
            localDislikes = if (item.isDisliked) item.dislikeCount - 1 else item.dislikeCount,
            localLiked = !wasLiked,
            localDisliked = false
        )
    }

    /**
     * Mirror of toggleLikeState. With dislikeCount 3 and not disliked, and liked with likeCount 4,
     * the result is localDislikes 4, localLikes 3, disliked, not liked.
     */
    private fun toggleDislikeState(item: CommentItemState): CommentItemState {
        val wasDisliked = item.isDisliked
        return item.copy(
            localLikes = if (item.isLiked) item.likeCount - 1 else item.likeCount,
            localDislikes = item.dislikeCount + if (wasDisliked) -1 else 1,
            localLiked = false,
            localDisliked = !wasDisliked
        )
    }
}
