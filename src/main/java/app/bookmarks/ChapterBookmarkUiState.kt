/*
 * Holds the reader's tab choice plus the loading, error and edit-dialog state of the bookmark
 * list, replaced whole as an immutable copy.
 */
package app.bookmarks

data class ChapterBookmarkUiState(
    val selectedTab: ReaderTab = ReaderTab.CHAPTERS,
    val bookmarks: List<BookmarkItemState> = emptyList(),
    val isBookmarksLoading: Boolean = false,
    val bookmarksError: String? = null,
    val bookmarksLoaded: Boolean = false,
    val editingBookmark: BookmarkItemState? = null,
    val isSubmitting: Boolean = false,
    val dialogError: String? = null,
)
