/*
 * Holds a note's loading flag, optional PDF bytes, user password and error.
 */
package app.bookmarks

data class NoteContentState(
    val isLoading: Boolean = false,
    val pdfBytes: ByteArray? = null,
    val userPassword: String? = null,
    val error: String? = null
)
