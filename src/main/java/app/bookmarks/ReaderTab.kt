/*
 * The two tabs a reader screen can select between.
 */
package app.bookmarks

enum class ReaderTab { CHAPTERS, BOOKMARKS }
