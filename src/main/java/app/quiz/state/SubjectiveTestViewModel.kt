/*
 * Drives a subjective test screen. On creation it reads the test id from the navigation route and
 * fetches the test state, then loads the PDF for the selected tab and starts a countdown.
 * Everything the UI sees goes through one MutableStateFlow, exposed read-only as uiState. Three
 * Job fields let the PDF download, the upload and the timer each be cancelled and restarted on
 * their own. The picked answer file waits in private fields between setAnswerFile and
 * submitAnswer, and a successful upload clears it, stops the timer and reloads the test.
 */
package app.quiz.state

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.network3.ContentApiClient
import app.network3.TestApiClient
import app.result.ApiResult
import app.storage.Clock
import com.selvario.home.navigation.SubjectiveTestTaking
import com.selvario.models.ErrorData
import datetime.CountdownCalculator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SubjectiveTestViewModel(
    private val repository: TestApiClient,
    private val pdfLoader: ContentApiClient,
    savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * Decodes the route arguments from saved state with no custom nav types, so testId is fixed
     * for the life of this instance.
     */
    private val testTaking = savedStateHandle.toRoute<SubjectiveTestTaking>(emptyMap())
    val testId: String = testTaking.testId
    /**
     * Starts in the loading state so the first frame shows a loader before loadTest's coroutine
     * has run.
     */
    private val state = MutableStateFlow(SubjectiveTestUiState(isLoadingState = true))
    val uiState: StateFlow<SubjectiveTestUiState> = state.asStateFlow()
    /**
     * 40 * 1024 * 1024 = 41,943,040 bytes. This one limit applies both to downloaded previews and
     * to picked answer files, matching the "max 40MB" text shown to the user.
     */
    private val maxPdfBytes = 40 * 1024 * 1024

    private var pdfJob: Job? = null
    private var submitJob: Job? = null
    private var timerJob: Job? = null

    /**
     * The pending answer file is kept outside the state flow, so only its name and size reach the
     * UI.
     */
    private var pdfBytes: ByteArray? = null
    private var pdfName: String? = null

    init {
        loadTest()
    }

    /**
     * Public so the UI can retry. Each call launches a new coroutine and does not cancel an
     * earlier one.
     */
    fun loadTest() {
        viewModelScope.launch {
            state.update { it.copy(isLoadingState = true, errorMessage = null) }

            when (val result = repository.fetchSubjectiveTestState(testId)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    val attempt = data?.attempt
                    // Submission is detected by the presence of answerPdf, not by attempt status.
                    // A missing attempt opens the QUESTION tab.
                    val isSubmitted = attempt?.answerPdf != null
                    val initialTab = if (isSubmitted) AttemptStage.SUBMITTED else AttemptStage.QUESTION


                    // currentPdf is reset here so a preview from an earlier load is not shown
                    // against the new tab.
                    state.update {
                        it.copy(
                            isLoadingState = false,
                            testInfo = data?.test,
                            attempt = data?.attempt,
                            submissionWindow = data?.submissionWindow,
                            resultVisible = data?.resultVisible ?: false,
                            selectedTab = initialTab,
                            currentPdf = PdfTabState()

                        )
                    }

                    // Both calls read state.value, so they must run after the update above has
                    // stored the test and attempt.
                    loadPdf()
                    startTimer()
                }

                is ApiResult.ErrorResult -> {
                    state.update {
                        it.copy(
                            isLoadingState = false, errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load test"
                            )
                        )
                    }
                }

                else -> {
                    // Any other ApiResult variant just ends loading, without setting an error
                    // message.
                    state.update { it.copy(isLoadingState = false) }
                }
            }
        }
    }

    private fun startTimer() {
        timerJob?.cancel()

        val testInfo = state.value.testInfo ?: return
        val attemptStatus = state.value.attempt?.status
        // A null status, as when there is no attempt, still runs the timer. Any status other than
        // "not_submitted" hides the countdown.
        if (attemptStatus != null && attemptStatus != "not_submitted") {
            state.update { it.copy(countdownSeconds = null) }
            return
        }


        val duration = testInfo.durationMinutes
        val endDate = testInfo.endDate
        val now = Clock.currentTimeMillis()

        // Minutes are converted to seconds, so 90 becomes 5400, and a null duration passes through
        // as null. A null result means no countdown is shown.
        val seconds = CountdownCalculator.calculateSeconds(duration?.times(60), endDate, now)

        if (seconds == null) {
            state.update { it.copy(countdownSeconds = null) }
            return
        }

        state.update { it.copy(countdownSeconds = seconds) }

        timerJob = viewModelScope.launch {
            while (isActive) {
                // The loop reads the flow each tick and stops at zero. For example, 3 gives three
                // one-second decrements and then a break, and coerceAtLeast keeps the value from
                // going below 0.
                val current = state.value.countdownSeconds ?: 0L
                if (current > 0) {
                    delay(1000)
                    state.update {
                        it.copy(countdownSeconds = ((it.countdownSeconds ?: 0L) - 1).coerceAtLeast(0L))
                    }
                } else {
                    // Time expired
                    break
                }
            }
        }
    }

    fun selectTab(tab: AttemptStage) {
        // Re-selecting the current tab is ignored, so a download already in progress is not
        // restarted.
        if (tab == state.value.selectedTab) return
        pdfJob?.cancel()
        state.update { it.copy(selectedTab = tab, currentPdf = PdfTabState()) }
        loadPdf()
    }

    /**
     * Unlike selectTab, this always restarts the load, even for the same tab.
     */
    fun retryPdfLoad() {
        state.update { it.copy(currentPdf = PdfTabState()) }
        loadPdf()
    }

    private fun loadPdf() {
        val tab = state.value.selectedTab
        val data = state.value.getPdfRef(tab)
        // The missing-reference and blank-URL cases set their error at once and launch no job.
        if (data == null) {
            state.update { it.copy(currentPdf = PdfTabState(error = "No PDF available for this tab")) }
            return
        }

        if (data.url.isNullOrBlank()) {
            state.update { it.copy(currentPdf = PdfTabState(error = "This PDF could not be loaded (missing link)")) }
            return
        }

        pdfJob?.cancel()
        pdfJob = viewModelScope.launch {
            state.update { it.copy(currentPdf = PdfTabState(isLoading = true)) }
            try {
                // The progress callback copies only the progress field, so isLoading stays true
                // while bytes arrive.
                val bytes = pdfLoader.downloadBytesWithProgress(data.url) { progress ->
                    state.update { it.copy(currentPdf = it.currentPdf.copy(progress = progress)) }
                }

                // The size is checked only after the whole file has downloaded. Files over the
                // limit get tooLarge so the UI can treat them apart from other failures.
                if (bytes.size > maxPdfBytes) {
                    state.update { it.copy(currentPdf = PdfTabState(error = "This PDF is too large to preview in-app.", tooLarge = true)) }
                    return@launch
                }

                state.update { it.copy(currentPdf = PdfTabState(bytes = bytes, progress = 1f)) }
            } catch (e: Exception) {
                state.update { it.copy(currentPdf = PdfTabState(error = "Failed to load PDF")) }
            }
        }
    }

    // --- Upload Logic ---

    fun setAnswerFile(bytes: ByteArray, name: String) {
        // An oversized pick is rejected before it is stored, so any earlier pending file stays in
        // place.
        if (bytes.size > maxPdfBytes) {
            state.update { it.copy(uploadDialogState = UploadState.Error("This file is too large (max 40MB).")) }
            return
        }
        pdfBytes = bytes
        pdfName = name
        state.update { it.copy(uploadDialogState = UploadState.Confirm(name, bytes.size.toLong())) }
    }

    fun submitAnswer() {
        // Without a pending file this does nothing. A missing name falls back to "answer.pdf".
        val bytes = pdfBytes ?: return
        val name = pdfName ?: "answer.pdf"

        submitJob?.cancel()
        submitJob = viewModelScope.launch {
            state.update { it.copy(uploadDialogState = UploadState.Uploading(name, 0f)) }

            val result = repository.uploadSubjectiveSheet(
                testId = testId,
                fileBytes = bytes,
                fileName = name,
                onProgress = { progress ->
                    state.update {
                        // Progress is applied only while the dialog is still Uploading, so a late
                        // callback cannot overwrite a Success or Error state.
                        if (it.uploadDialogState is UploadState.Uploading) {
                            it.copy(uploadDialogState = it.uploadDialogState.copy(progress = progress))
                        } else it
                    }
                }
            )

            when (result) {
                is ApiResult.SuccessResult -> {
                    val isLate = result.data?.data?.isLateSubmission ?: false
                    val lateSec = result.data?.data?.lateBySeconds ?: 0
                    // Integer division drops the remainder, so 119 seconds late shows as 1 minute.
                    val lateMin = lateSec / 60

                    state.update {
                        it.copy(
                            uploadDialogState = UploadState.Success(isLate = isLate, lateByMinutes = lateMin)
                        )
                    }

                    // Reset pending file
                    pdfBytes = null
                    pdfName = null
                    timerJob?.cancel()

                    // The success dialog stays up for 1.6 s, then is hidden. The reload can then
                    // switch the initial tab to SUBMITTED once answerPdf is present.
                    delay(1600)
                    state.update { it.copy(uploadDialogState = UploadState.Hidden) }
                    loadTest() // Refresh state
                }
                is ApiResult.ErrorResult -> {
                    val msg = result.errorMessage ?: "Failed to submit. Please try again."
                    state.update { it.copy(uploadDialogState = UploadState.Error(msg)) }
                }
                else -> {
                    state.update { it.copy(uploadDialogState = UploadState.Error("Something went wrong.")) }
                }
            }
        }
    }

    /**
     * Re-shows the Confirm dialog from the stored file, for example after an Error. It does
     * nothing unless both the name and the bytes are present.
     */
    fun refreshUploadState() {
        val name = pdfName ?: return
        val bytes = pdfBytes ?: return
        state.update { it.copy(uploadDialogState = UploadState.Confirm(name, bytes.size.toLong())) }
    }

    fun clearAnswerFile() {
        // Clearing works only in Confirm or Error, so an Uploading or Success dialog is not
        // dismissed here and the bytes being sent are kept.
        if (state.value.uploadDialogState is UploadState.Confirm || state.value.uploadDialogState is UploadState.Error) {
            pdfBytes = null
            pdfName = null
            state.update { it.copy(uploadDialogState = UploadState.Hidden) }
        }
    }

    fun clearMessage() {
        state.update { it.copy(errorMessage = null) }
    }

    /**
     * Beyond cancelling the jobs, this drops the pending bytes and resets the preview so the
     * downloaded PDF bytes are no longer held in state.
     */
    override fun onCleared() {
        pdfJob?.cancel()
        submitJob?.cancel()
        timerJob?.cancel()
        pdfBytes = null
        state.update { it.copy(currentPdf = PdfTabState()) }
        super.onCleared()
    }
}
