/*
 * Loads a protected PDF note for the item id in the navigation route and can also save it for
 * offline use. The view model starts loading in its init block and publishes everything through
 * one PdfViewerUiState flow. Viewing asks the server for a note URL, downloads the bytes and
 * builds the viewer password from the server's sixthText and the student id. If that request
 * returns an error, it falls back to the stored copy. downloadPdf repeats the request, writes the
 * bytes and a metadata record to the two stores, and tracks its own progress and downloading
 * flags.
 */
package app.notes.pdf

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.data.CacheStore
import app.data2.DownloadStore
import app.data2.Helpers
import app.network3.ContentApiClient
import app.platform.currentPlatform
import app.result.ApiResult
import app.storage2.KeyValueStore
import app.token.TokenProvider
import app.storage.Clock
import com.selvario.home.navigation.PdfViewer
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.ErrorData
import com.selvario.models.NoteRequest
import com.selvario.models.PdfChapterWrapper
import crypto.XorStringCodec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * noteApi serves both the note lookup and the byte download; offlineStore holds the PDF bytes
 * keyed by item id and student id, while downloadStore holds the metadata record that loadPdf and
 * loadDownloadedPdf read back.
 */
class PdfNotesViewModel(
    private val noteApi: ContentApiClient,
    private val downloadStore: DownloadStore,
    private val offlineStore: CacheStore,
    private val userPrefs: KeyValueStore,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Both route values are null when no SavedStateHandle is given, and in that case init never
     * starts a load.
     */
    val pdfId: String? = savedStateHandle?.toRoute<PdfViewer>()?.itemId
    val pdfTitle: String? = savedStateHandle?.toRoute<PdfViewer>()?.title

    private val _uiState = MutableStateFlow(PdfViewerUiState())
    val uiState: StateFlow<PdfViewerUiState> = _uiState.asStateFlow()

    /**
     * Eager sharing starts collecting at construction, but the first value is null until the store
     * emits. That is why each reader of studentId falls back to userPrefs.get.
     */
    val userName: StateFlow<String?> = userPrefs.observe("name")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val userEmail: StateFlow<String?> = userPrefs.observe("user_email")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val phoneNumber: StateFlow<String?> = userPrefs.observe("phone_number")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val studentId: StateFlow<String?> = userPrefs.observe("student_id")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * An empty or null id skips loading, so the pdfId!! in loadPdf cannot fail when it is reached
     * from here.
     */
    init {
        if (!pdfId.isNullOrEmpty()) {
            loadPdf()
        }
    }

    private fun loadPdf() {
        viewModelScope.launch {
            // With no stored metadata the status string becomes "NOT_DOWNLOADED". isDownloaded is
            // true only when the stored status is COMPLETED. Progress and any old error are reset
            // before the request.
            val meta = pdfId?.let { downloadStore.getMeta(it) }
            val downloadStatus = meta?.status_?.toString() ?: "NOT_DOWNLOADED"
            _uiState.update { it.copy(isLoading = true, downloadProgress = 0f, isDownloaded = DownloadStatus.valueOf(downloadStatus) == DownloadStatus.COMPLETED,errorMessage = null) }

            val noteReq = NoteRequest(
                id = pdfId!!,
                p = TokenProvider.deviceId,
                q = TokenProvider.componentData,
                r = TokenProvider.authToken,
                platform = currentPlatform().name
            )

            // On ErrorResult, isLoading stays true until loadDownloadedPdf finishes its own
            // update. Any other result type just ends loading without an error.
            when (val result = noteApi.fetchNote(noteReq)) {
                is ApiResult.ErrorResult -> {
                    loadDownloadedPdf()
                }

                is ApiResult.SuccessResult -> {
                    val body = result.data
                    val noteUrl = body?.data?.tertiaryText
                    // tertiaryText is the URL passed to downloadBytesWithProgress. Without it there is
                    // nothing to fetch.
                    if (noteUrl.isNullOrEmpty()) {
                        _uiState.update {
                            it.copy(
                                errorMessage = ErrorData("Error", "Failed to get access"),
                                isLoading = false
                            )
                        }
                        return@launch
                    }

                    // loadFailed returns Unit, so it can serve as the value of return@launch. The
                    // coroutine sets the error state and stops in one expression.
                    val sid = studentId.value ?: userPrefs.get("student_id") ?: return@launch loadFailed()
                    // The viewer password is the server's sixthText run through xorEncode with the
                    // student id, so the same id must reach both steps. If the id or sixthText is
                    // missing, loading ends here with an error.
                    val password = body?.data?.sixthText?.let { XorStringCodec.xorEncode(it, sid) } ?: return@launch loadFailed()

                    try {
                        // The callback writes each progress value into downloadProgress. After
                        // success the value is set to 1f, whatever the last callback reported.
                        val bytes = noteApi.downloadBytesWithProgress(noteUrl) { p ->
                            _uiState.update { it.copy(downloadProgress = p) }
                        }
                        // The password and chapters are published in the same update as the bytes,
                        // so the viewer never sees the document without them.
                        _uiState.update {
                            it.copy(
                                pdf = ByteContent(bytes),
                                downloadProgress = 1f,
                                isLoading = false,
                                isFullyLoaded = true,
                                userPassword = password,
                                pdfChapters = PdfChapterWrapper(body?.chapters),
                                errorMessage = null
                            )
                        }
                    } catch (e: Exception) {
                        _uiState.update {
                            it.copy(errorMessage = ErrorData("Error", "Failed to load PDF"), isLoading = false)
                        }
                    }
                }

                else -> _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Shared failure path for the viewing flow. It clears isLoading so the UI leaves its loading
     * state.
     */
    private fun loadFailed() {
        _uiState.update { it.copy(errorMessage = ErrorData("Error", "Failed to load PDF"), isLoading = false) }
    }

    // Falls back to the copy stored on the device when the note request fails
    private fun loadDownloadedPdf() {
        // The offline copy is read with the same student id it was saved under in downloadPdf.
        viewModelScope.launch {
            val sid = studentId.value ?: userPrefs.get("student_id")
                ?: return@launch _uiState.update { it.copy(errorMessage = ErrorData("Error", "Failed"), isLoading = false) }
            val bytes = pdfId?.let { offlineStore.load(it, sid) }
            val meta = pdfId?.let { downloadStore.getMeta(it) }
            // Both the bytes and the metadata must be present. Chapters come from the metadata,
            // and a missing record gives the generic "Failed" error even if bytes exist.
            if (bytes != null && meta != null) {
                // The password is built from whatever Helpers.resolve gives for this student and
                // item, passed through xorEncode with the same id. If resolve returns null, the
                // PDF is still shown, with a null password.
                val password = Helpers.resolve(sid, pdfId)?.let { XorStringCodec.xorEncode(it, sid) }
                _uiState.update {
                    it.copy(
                        pdf = ByteContent(bytes),
                        downloadProgress = 1f,
                        isLoading = false,
                        isFullyLoaded = true,
                        userPassword = password,
                        pdfChapters = PdfChapterWrapper(meta.pdfChapters),
                        errorMessage = null
                    )
                }
            } else {
                _uiState.update {
                    it.copy(errorMessage = ErrorData("Error", "Failed"), isLoading = false)
                }
            }
        }
    }

    /**
     * Uses isDownloading and actualDownloadProgress instead of the viewing fields, so a download
     * can run beside the viewer's own load state. pdfId must be non-null here, because the !!
     * throws otherwise.
     */
    fun downloadPdf() {
        viewModelScope.launch {
            _uiState.update { it.copy(isDownloading = true, actualDownloadProgress = 0f,errorMessage = null) }

            val req = NoteRequest(
                id = pdfId!!,
                p = TokenProvider.deviceId,
                q = TokenProvider.componentData,
                r = TokenProvider.authToken,
                platform = currentPlatform().name
            )

            when (val result = noteApi.fetchNote(req)) {
                is ApiResult.ErrorResult -> {
                    // Unlike loadPdf, a failed request has no fallback here. The server's title
                    // and message are shown, with defaults when they are null.
                    _uiState.update {
                        it.copy(
                            errorMessage = ErrorData(result.title ?: "Error", result.errorMessage ?: "Failed to access content"),
                            isDownloading = false
                        )
                    }
                }

                is ApiResult.SuccessResult -> {
                    val body = result.data
                    val noteUrl = body?.data?.tertiaryText
                    if (noteUrl.isNullOrEmpty()) {
                        _uiState.update {
                            it.copy(
                                errorMessage = ErrorData("Error", "Failed to get access"),
                                isDownloading = false
                            )
                        }
                        return@launch
                    }

                    val sid = studentId.value ?: userPrefs.get("student_id")
                        ?: return@launch _uiState.update { it.copy(errorMessage = ErrorData("Error", "Failed to download PDF"), isDownloading = false) }
                    try {
                        val bytes = noteApi.downloadBytesWithProgress(noteUrl) { p ->
                                _uiState.update { it.copy(actualDownloadProgress = p) }
                        }

                        // The bytes are saved before the metadata. If the save throws, no
                        // COMPLETED record is written, which keeps loadDownloadedPdf from finding
                        // metadata without bytes.
                        offlineStore.save(pdfId, bytes, sid)

                        val info= body?.dataInfo
                        // isPaid inverts the server's free flag and defaults to true when that
                        // flag is missing. For example, free=true gives false, and free=null gives
                        // true. The title falls back to the route's pdfTitle.
                        val meta = DownloadedVideoMeta(
                            videoId = pdfId,
                            studentId = sid,
                            title = info?.title ?: pdfTitle,
                            description = info?.desc,
                            thumbnailUrl = info?.thumb,
                            instructorName = info?.inst,
                            courseId = info?.cId,
                            courseName = info?.cName,
                            chapterName = info?.chName,
                            chapterId = info?.chId,
                            chips = info?.chips,
                            itemType = "pdf",
                            status = DownloadStatus.COMPLETED.name,
                            downloadedAtMs = Clock.currentTimeMillis(),
                            isPaid = info?.free?.not() ?: true,
                            pdfChapters = body?.chapters
                        )
                        downloadStore.saveMeta(meta)

                        // Runs only when sixthText is present, passing it with the same student
                        // and item ids that Helpers.resolve later receives on the offline path.
                        body?.data?.sixthText?.let { Helpers.isAllowed(sid, pdfId, it) }

                        // Only the download flags change here. The PDF already on screen and its
                        // password stay as they were.
                        _uiState.update {
                            it.copy(
                                isDownloaded = true,
                                isDownloading = false,
                                actualDownloadProgress = 1f,
                                errorMessage = null
                            )
                        }
                    } catch (e: Exception) {
                        _uiState.update {
                            it.copy(errorMessage = ErrorData("Error", "Failed to download PDF"), isDownloading = false)
                        }
                    }
                }

                else -> _uiState.update { it.copy(isDownloading = false) }
            }
        }
    }
}
