/*
 * Read-only snapshot of a PDF viewer screen: loading and download flags, two progress fractions,
 * the document bytes, an optional password, chapter data and any error.
 */
package app.notes.pdf

import com.selvario.models.ErrorData
import com.selvario.models.PdfChapterWrapper

data class PdfViewerUiState(
    val isLoading: Boolean = false,
    val pdf: ByteContent? = null,
    val downloadProgress: Float = 0F,
    val actualDownloadProgress: Float = 0F,
    val isFullyLoaded: Boolean = false,
    val userPassword: String? = null,
    val isDownloading: Boolean = false,
    val isDownloaded: Boolean = false,
    val pdfChapters: PdfChapterWrapper? = null,
    val errorMessage: ErrorData? = null,
)
