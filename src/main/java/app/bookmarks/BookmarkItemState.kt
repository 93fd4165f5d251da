/*
 * Pairs one bookmark with flags for its pending delete or edit.
 */
package app.bookmarks

import com.selvario.models.BookmarkItem

data class BookmarkItemState(
    val bookmark: BookmarkItem,
    val isDeleting: Boolean = false,
    val isEditing: Boolean = false,
)
