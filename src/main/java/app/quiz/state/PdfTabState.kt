/*
 * Holds tab content as bytes alongside loading, progress, error and too-large fields, with a
 * hand-written equality.
 */
package app.quiz.state

data class PdfTabState(
    val bytes: ByteArray? = null,
    val isLoading: Boolean = false,
    val progress: Float = 0f,
    val error: String? = null,
    val tooLarge: Boolean = false,
) {
    // The byte content is compared by its size only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PdfTabState) return false
        return bytes?.size == other.bytes?.size &&
            isLoading == other.isLoading &&
            progress == other.progress &&
            error == other.error &&
            tooLarge == other.tooLarge
    }

    override fun hashCode(): Int {
        // Hashes only byte size and the loading flag, which equals also compares, so equal states
        // hash alike.
        return (bytes?.size ?: 0) * 31 + isLoading.hashCode()
    }
}
