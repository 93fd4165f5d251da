package app.quiz.state

/**
 * Upload state sealed hierarchy for upload flow.
 */
sealed class UploadState {
    /** Upload modal hidden */
    data object Hidden : UploadState()

    /** File selected, waiting for user confirmation */
    data class Confirm(
        val fileName: String,
        val fileSizeBytes: Long
    ) : UploadState()

    /** Upload in progress */
    data class Uploading(
        val fileName: String,
        val progress: Float
    ) : UploadState()

    /** Upload successful */
    data class Success(
        val isLate: Boolean,
        val lateByMinutes: Int
    ) : UploadState()

    /** Upload failed */
    data class Error(val message: String) : UploadState()
}
