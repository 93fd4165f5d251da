/*
 * Downloads the PDF named by the navigation route as soon as the view model is created, then
 * exposes loading, dialog, remarks and upload progress through one state flow. Each operation
 * first marks the state as in progress synchronously and then calls the client inside
 * viewModelScope, writing either success data or an error message back. Uploads read the source
 * and remarks from the state when their coroutine runs, so remarks set beforehand with setRemarks
 * are sent.
 */
package app.pdfviewer

import app.annotation.PdfClient
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.pdf.LoadStatus
import app.pdf.PdfAnnotationUiState
import app.pdf.UploadStatus
import com.selvario.home.navigation.PdfAnnotation
import kotlinx.coroutines.launch

class PdfViewModel(
    private val pdfClient: PdfClient,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    // Source url comes from the PdfAnnotation route arguments.
    private val sourceUrl: String =
        savedStateHandle.toRoute(PdfAnnotation::class, emptyMap()).pdfUrl

    private val _uiState = MutableStateFlow(PdfAnnotationUiState())
    val uiState: StateFlow<PdfAnnotationUiState> = _uiState.asStateFlow()

    /**
     * Source of the latest load request, compared in loadPdf to skip repeat downloads; headers are
     * not part of that comparison.
     */
    private var lastSource: String? = null

    init {
        loadPdf(sourceUrl)
    }

    fun loadPdf(source: String, headers: Map<String, String> = emptyMap(), forceReload: Boolean = false) {
        // A repeat call for the same source returns early only after a successful load; while
        // loading or after an error it starts another download.
        if (!forceReload && lastSource == source && _uiState.value.loadStatus == LoadStatus.SUCCESS) return
        lastSource = source
        // copy keeps the previous pdfBytes, so earlier content stays in the state until a new
        // download succeeds.
        _uiState.update {
            it.copy(
                sourceUrl = source,
                loadStatus = LoadStatus.LOADING,
                loadError = null,
            )
        }
        viewModelScope.launch {
            val result = pdfClient.downloadPdf(source, headers)
            result.onSuccess { bytes ->
                _uiState.update { it.copy(loadStatus = LoadStatus.SUCCESS, pdfBytes = bytes) }
            }
            result.onFailure { error ->
                _uiState.update {
                    it.copy(
                        loadStatus = LoadStatus.ERROR,
                        loadError = error.message ?: "Failed to load PDF",
                    )
                }
            }
        }
    }

    fun retry() {
        // forceReload makes the early-return check in loadPdf pass even after a successful load.
        val url = _uiState.value.sourceUrl ?: return
        loadPdf(url, forceReload = true)
    }

    fun setShowSaveDialog(show: Boolean) {
        _uiState.update { it.copy(showSaveDialog = show) }
    }

    fun setRemarks(remarks: String) {
        _uiState.update { it.copy(remarks = remarks) }
    }

    fun uploadPdf(bytes: ByteArray) {
        // Clears any earlier upload error before the new attempt starts.
        _uiState.update {
            it.copy(
                uploadStatus = UploadStatus.UPLOADING,
                uploadError = null,
            )
        }
        viewModelScope.launch {
            // Uses the current source and the remarks value stored by setRemarks.
            val result = pdfClient.uploadPdf(_uiState.value.sourceUrl, bytes, _uiState.value.remarks)
            result.onSuccess { info ->
                _uiState.update {
                    // Closes the dialog opened through setShowSaveDialog only on success; a failed upload
                    // leaves it open.
                    it.copy(
                        showSaveDialog = false,
                        uploadStatus = UploadStatus.SUCCESS,
                        uploadedFileUrl = info.fileUrl,
                    )
                }
            }
            result.onFailure { error ->
                _uiState.update {
                    // A failed upload keeps the earlier uploadedFileUrl, because copy changes only
                    // the fields listed here.
                    it.copy(
                        uploadStatus = UploadStatus.ERROR,
                        uploadError = error.message ?: "Upload failed",
                    )
                }
            }
        }
    }

}
