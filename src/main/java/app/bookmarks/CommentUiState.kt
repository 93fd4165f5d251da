/*
 * Holds one snapshot of a comment list: the items, paging flags, total count, sort order, and
 * separate errors for loading and posting.
 */
package app.bookmarks

data class CommentUiState(
    val comments: List<CommentItemState> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val totalCount: Int = 0,
    val sort: CommentSortOrder = CommentSortOrder.TOP,
    val errorMessage: String? = null,
    val isPosting: Boolean = false,
    val postError: String? = null,
)
