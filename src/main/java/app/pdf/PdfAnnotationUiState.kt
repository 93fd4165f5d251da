/*
 * Holds one immutable snapshot of PDF loading, save-dialog, remarks and upload state. Loading and
 * uploading are each tracked by a status enum, an optional error message and a result (the PDF
 * bytes or the uploaded file URL). Equality and hashing are written by hand so that snapshots
 * holding equal PDF bytes count as equal.
 */
package app.pdf

data class PdfAnnotationUiState(
    val sourceUrl: String? = null,
    val loadStatus: LoadStatus = LoadStatus.IDLE,
    val loadError: String? = null,
    val pdfBytes: ByteArray? = null,
    val showSaveDialog: Boolean = false,
    val remarks: String = "",
    val uploadStatus: UploadStatus = UploadStatus.IDLE,
    val uploadError: String? = null,
    val uploadedFileUrl: String? = null
) {
    /**
     * This is true only while uploadStatus is UPLOADING. IDLE, SUCCESS and ERROR all give false.
     */
    val isUploading: Boolean
        get() = uploadStatus == UploadStatus.UPLOADING

    // The byte array is compared and hashed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PdfAnnotationUiState) return false
        // When this pdfBytes is null, the check passes only if the other's is null too. Otherwise
        // contentEquals compares the arrays element by element.
        return sourceUrl == other.sourceUrl &&
                loadStatus == other.loadStatus &&
                loadError == other.loadError &&
                (pdfBytes?.contentEquals(other.pdfBytes) ?: (other.pdfBytes == null)) &&
                showSaveDialog == other.showSaveDialog &&
                remarks == other.remarks &&
                uploadStatus == other.uploadStatus &&
                uploadError == other.uploadError &&
                uploadedFileUrl == other.uploadedFileUrl
    }

    /**
     * Folds the same fields that equals compares, each step multiplying by 31, so equal snapshots
     * hash alike. Null fields contribute 0.
     */
    override fun hashCode(): Int {
        var result = sourceUrl?.hashCode() ?: 0
        result = 31 * result + loadStatus.hashCode()
        result = 31 * result + (loadError?.hashCode() ?: 0)
        result = 31 * result + (pdfBytes?.contentHashCode() ?: 0)
        result = 31 * result + showSaveDialog.hashCode()
        result = 31 * result + remarks.hashCode()
        result = 31 * result + uploadStatus.hashCode()
        result = 31 * result + (uploadError?.hashCode() ?: 0)
        result = 31 * result + (uploadedFileUrl?.hashCode() ?: 0)
        return result
    }
}
