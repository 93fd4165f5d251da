/*
 * Comment sort choices, each with its API query value and display label.
 */
package app.bookmarks

enum class CommentSortOrder(val apiValue: String, val label: String) {
    TOP("top", "Top"),
    NEWEST("newest", "Newest"),
}
