/*
 * Keeps one item's bookmark screen state in a single StateFlow and changes it only through atomic
 * copy updates. Network calls run in viewModelScope on the dispatcher from DispatcherProvider.
 * setItemId must be called first, because it picks the item id that every repository call uses and
 * it resets the state. Bookmarks load the first time the bookmarks tab is opened. Add, edit and
 * delete then patch the loaded list in place rather than fetching it again, except when an add
 * succeeds but returns no bookmark. Each repository result is handled as success, error or any
 * other kind, and every branch clears its loading or submitting flag.
 */
package app.bookmarks

import app.di7.DispatcherProvider
import app.network3.BookmarkRepository
import app.result.ApiResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.BookmarkItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BookmarkViewModel(
    private val repository: BookmarkRepository
) : ViewModel() {

    /**
     * Only this flow is ever written; state exposes it read-only. Each change goes through update,
     * which applies the lambda to the current value atomically, so coroutines finishing at the
     * same time don't overwrite each other's fields.
     */
    private val mutableState = MutableStateFlow(ChapterBookmarkUiState())
    val state: StateFlow<ChapterBookmarkUiState> = mutableState.asStateFlow()

    /**
     * Id of the item whose bookmarks are shown, compared in setItemId to tell a repeat call from a
     * switch to another item.
     */
    private var itemId: String? = null
    /**
     * Holds only the most recent load so that setItemId can cancel it; jobs launched by add,
     * update and delete are not kept here.
     */
    private var loadJob: Job? = null

    fun setItemId(id: String) {
        // Calling again with the same id keeps the loaded list. A new id wipes all state, so the
        // previous item's bookmarks never show, and a load still running for it is cancelled.
        if (itemId == id) return
        itemId = id
        loadJob?.cancel()
        mutableState.update { ChapterBookmarkUiState() }
    }

    /**
     * Writes the tab and clears dialogError even when the tab is unchanged. bookmarksLoaded
     * becomes true only after a successful load or add, so choosing the bookmarks tab again after
     * a failed load tries the load again.
     */
    fun setTab(tab: ReaderTab) {
        mutableState.update { it.copy(selectedTab = tab, dialogError = null) }
        if (tab == ReaderTab.BOOKMARKS && !mutableState.value.bookmarksLoaded) {
            loadBookmarks()
        }
    }

    /**
     * Unlike setTab, this returns early when the tab is already selected. Example: after a failed
     * load on BOOKMARKS, switchTab(BOOKMARKS) does nothing, while setTab(BOOKMARKS) reloads.
     */
    fun switchTab(tab: ReaderTab) {
        if (mutableState.value.selectedTab == tab) return
        mutableState.update { it.copy(selectedTab = tab, dialogError = null) }
        if (tab == ReaderTab.BOOKMARKS && !mutableState.value.bookmarksLoaded) {
            loadBookmarks()
        }
    }

    fun loadBookmarks() {
        // Does nothing until setItemId has been called. The same rule applies to add, update and
        // delete.
        val id = itemId ?: return
        // Each call starts a new coroutine and replaces the stored job. The loading flag is set
        // inside the coroutine, not before launch.
        loadJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            mutableState.update { it.copy(isBookmarksLoading = true, bookmarksError = null) }
            when (val result = repository.getBookmarks(id)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    // Sorts by ascending timestamp; sortedWith is stable, so equal timestamps keep
                    // the order the server sent. A null body or list becomes an empty list but is
                    // still marked loaded.
                    val sorted = data?.data?.sortedWith(BookmarkItemComparator())
                    val items = sorted?.map { BookmarkItemState(bookmark = it) } ?: emptyList()
                    mutableState.update {
                        it.copy(
                            bookmarks = items,
                            isBookmarksLoading = false,
                            bookmarksError = null,
                            bookmarksLoaded = true
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    // The list already shown is left as it is; only the flag and the error message
                    // change.
                    val message = result.errorMessage ?: "Failed to load bookmarks"
                    mutableState.update { it.copy(isBookmarksLoading = false, bookmarksError = message) }
                }

                else -> mutableState.update { it.copy(isBookmarksLoading = false) }
                
            }
        }
    }

    fun addBookmark(timestamp: Int, note: String) {
        val id = itemId ?: return
        // The trimmed text is what gets sent. A note of only spaces returns before any request or
        // state change.
        val trimmed = note.trim()
        if (trimmed.isBlank()) return

        viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            mutableState.update { it.copy(isSubmitting = true, dialogError = null) }
            when (val result = repository.addBookmark(id, timestamp, trimmed)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    val bookmark = data?.data
                    if (bookmark != null) {
                        mutableState.update {
                            // Appends the returned bookmark and re-sorts the whole list by
                            // timestamp. For example, 10 and 50 plus a new 30 gives 10, 30, 50. It
                            // also opens the bookmarks tab and marks the list loaded, so setTab
                            // won't fetch it again.
                            val updated = it.bookmarks + BookmarkItemState(bookmark)
                            it.copy(
                                bookmarks = updated.sortedWith(ItemOrderComparator()),
                                selectedTab = ReaderTab.BOOKMARKS,
                                bookmarksLoaded = true,
                                isSubmitting = false,
                                dialogError = null
                            )
                        }
                    } else {
                        mutableState.update { it.copy(isSubmitting = false) }
                        // A success with no bookmark in it gives nothing to insert, so the list is
                        // fetched again instead.
                        retry()
                    }
                }

                is ApiResult.ErrorResult -> {
                    val message = result.errorMessage ?: "Failed to add bookmark"
                    mutableState.update { it.copy(isSubmitting = false, dialogError = message) }
                }

                else -> mutableState.update { it.copy(isSubmitting = false) }
                
            }
        }
    }

    fun selectItem(item: BookmarkItemState) {
        // editingBookmark is the item the edit dialog works on. clearSelection and a successful
        // update both set it back to null.
        mutableState.update { it.copy(editingBookmark = item, dialogError = null) }
    }

    fun clearSelection() {
        mutableState.update { it.copy(editingBookmark = null, dialogError = null) }
    }

    fun updateBookmark(bookmarkId: String, note: String) {
        val id = itemId ?: return
        val trimmed = note.trim()
        if (trimmed.isBlank()) return

        viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // Flags only the item with a matching id. If no item matches, the list stays unchanged
            // but the request is still sent.
            mutableState.update {
                it.copy(
                    bookmarks = it.bookmarks.map { item ->
                        if (item.bookmark.id == bookmarkId) item.copy(isEditing = true) else item
                    },
                    isSubmitting = true,
                    dialogError = null
                )
            }
            when (val result = repository.editBookmark(id, bookmarkId, trimmed)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    val updatedBookmark = data?.data
                    mutableState.update {
                        it.copy(
                            bookmarks = it.bookmarks.map { item ->
                                if (item.bookmark.id == bookmarkId) {
                                    // Swaps in a state rebuilt from the returned bookmark, keeping
                                    // its list position without re-sorting. With no bookmark
                                    // returned, the old note stays and only isEditing is cleared.
                                    if (updatedBookmark != null) BookmarkItemState(updatedBookmark) else item.copy(isEditing = false)
                                } else {
                                    item
                                }
                            },
                            isSubmitting = false,
                            dialogError = null,
                            editingBookmark = null
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    // editingBookmark is kept on error, so the dialog still has its item while it
                    // shows the message.
                    val message = result.errorMessage ?: "Failed to update bookmark"
                    mutableState.update {
                        it.copy(
                            bookmarks = it.bookmarks.map { item ->
                                if (item.bookmark.id == bookmarkId) item.copy(isEditing = false) else item
                            },
                            isSubmitting = false,
                            dialogError = message
                        )
                    }
                }

                else -> mutableState.update {
                    it.copy(
                        bookmarks = it.bookmarks.map { item ->
                            if (item.bookmark.id == bookmarkId) item.copy(isEditing = false) else item
                        },
                        isSubmitting = false
                    )
                }
                
            }
        }
    }

    /**
     * Clears only dialogError; list, tab and busy flags are left alone.
     */
    fun resetState() {
        mutableState.update { it.copy(dialogError = null) }
    }

    // Marks the bookmarks as stale and fetches them again
    private fun retry(){
        // Clearing the flag first means that if this load also fails, a later visit to the
        // bookmarks tab through setTab fetches again.
        mutableState.update { it.copy(bookmarksLoaded = false) }
        loadBookmarks()
    }

    fun deleteBookmark(bookmarkId: String) {
        val id = itemId ?: return
        // Flagged before launch, so the row shows as deleting at once. isSubmitting is not used
        // here.
        mutableState.update {
            it.copy(
                bookmarks = it.bookmarks.map { item ->
                    if (item.bookmark.id == bookmarkId) item.copy(isDeleting = true) else item
                }
            )
        }

        viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            when (val result = repository.deleteBookmark(id, bookmarkId)) {
                is ApiResult.SuccessResult -> {
                    mutableState.update {
                        // Removes by id on success. Errors below go to bookmarksError rather than
                        // dialogError, unlike add and update.
                        it.copy(bookmarks = it.bookmarks.filter { item -> item.bookmark.id != bookmarkId })
                    }
                }

                is ApiResult.ErrorResult -> {
                    val message = result.errorMessage ?: "Failed to delete bookmark"
                    mutableState.update {
                        it.copy(
                            bookmarks = it.bookmarks.map { item ->
                                if (item.bookmark.id == bookmarkId) item.copy(isDeleting = false) else item
                            },
                            bookmarksError = message
                        )
                    }
                }

                else -> mutableState.update {
                    it.copy(
                        bookmarks = it.bookmarks.map { item ->
                            if (item.bookmark.id == bookmarkId) item.copy(isDeleting = false) else item
                        }
                    )
                }
                
            }
        }
    }

    /**
     * Orders repository items by ascending timestamp for the initial load. ItemOrderComparator
     * applies the same rule to wrapped states after an add.
     */
    private class BookmarkItemComparator : Comparator<BookmarkItem> {
        override fun compare(firstItem: BookmarkItem, secondItem: BookmarkItem): Int {
            return compareValues(firstItem.timestamp, secondItem.timestamp)
        }
    }

    private class ItemOrderComparator : Comparator<BookmarkItemState> {
        override fun compare(firstItem: BookmarkItemState, secondItem: BookmarkItemState): Int {
            return compareValues(firstItem.bookmark.timestamp, secondItem.bookmark.timestamp)
        }
    }
}
