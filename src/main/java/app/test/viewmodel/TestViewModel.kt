/*
 * Drives a test-instructions screen: it reads the quiz id, title and type from the saved
 * navigation route, and on construction loads either a subjective or an MCQ test through the
 * repository. Each loader turns the response into a TestInformationData and parses the start, end
 * and result dates to epoch millis. It writes both into the single UI state flow together with a
 * phase computed from the current time. When the test is live or has a start date, a one-second
 * ticker keeps recomputing that phase. User actions read the loaded state and send navigation
 * actions through a channel exposed as events, while failures surface as an error field in the
 * state.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package app.test.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.network3.TestApiClient
import app.nav.NavAction
import app.nav.NavRoute
import app.platform.currentPlatform
import app.result.ApiResult
import app.storage.Clock
import com.selvario.home.navigation.TestInstruction
import com.selvario.models.CourseProgressState
import com.selvario.models.CurrentAttemptInfo
import com.selvario.models.ErrorData
import com.selvario.models.QuizRequest
import com.selvario.models.TestInformationData
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Test ViewModel - Manages test instructions screen state and business logic.
 *
 * Responsibilities:
 * - Fetch test details and attempt status
 * - Run a live timer to compute [TestPhase] (primary driver of UI variants)
 * - Start/Resume/Restart test and navigate to the live test
 * - Open Leaderboard/Score/Solution based on post-attempt/result state
 *
 * Timer approach:
 * - Parse ISO dates to epoch millis once on data load
 * - Run a `while(isActive)` coroutine that ticks every 1 second
 * - Update [currentTimeMillis] in state atomically (CAS), recompute [TestPhase]
 * - The while loop is cancelled automatically when viewModelScope is cleared
 */
class TestViewModel(
    private val repository: TestApiClient,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /** Parsed navigation instruction from saved state handle. */
    private val testInstruction: TestInstruction = savedStateHandle.toRoute<TestInstruction>()

    /** Resolved quiz id. */
    val testId: String = testInstruction.quizId

    /** Title of the test shown in the app bar. */
    val testName: String = testInstruction.title

    /** Discriminator: "SUBJECTIVE" routes to subjective flow; anything else is MCQ. */
    private val testType: String = testInstruction.testType

    // ── Navigation effects ─────────────────────────────────────────────────────
    private val eventChannel = Channel<NavAction>()
    /**
     * Each navigation action is delivered to a single collector. Because the channel has no
     * buffer, a send suspends until the screen collects it.
     */
    val events: Flow<NavAction> = eventChannel.receiveAsFlow()

    // ── Screen state ───────────────────────────────────────────────────────────
    private val mutableState = MutableStateFlow(TestInstructionUiState())
    /**
     * This is the read-only view of the screen state; every change goes through
     * mutableState.update so it builds on the latest value.
     */
    val state: StateFlow<TestInstructionUiState> = mutableState.asStateFlow()

    // Cached epoch markers (parsed once on data load)
    private var startTime: Long? = null
    /**
     * These fields are overwritten by every successful load and then copied into the state, which
     * is what computeState reads.
     */
    private var endTime: Long? = null
    private var resultTime: Long? = null

    /**
     * Loading starts as soon as the ViewModel is created, so the screen shows the loading flag
     * without calling a load method itself.
     */
    init {
        if (testType == "SUBJECTIVE") {
            loadSubjectiveTest()
        } else {
            loadMcqTest()
        }
    }

    // ── Date parsing ───────────────────────────────────────────────────────────

    /**
     * Convert ISO 8601 date string to epoch millis.
     * Returns null if the string is unparseable.
     */
    private fun parseToEpochMillis(value: String): Long? {
        // Any parse failure gives null, so a malformed date acts exactly like a missing one when
        // the phase is computed.
        return try {
            Instant.parse(value).toEpochMilliseconds()
        } catch (e: Exception) {
            null
        }
    }

    // ── Timer ──────────────────────────────────────────────────────────────────

    /**
     * Pure state-recompute: given a state snapshot, derive the correct [TestPhase]
     * from the cached epoch markers and the current timestamp.
     */
    private fun computeState(s: TestInstructionUiState): TestInstructionUiState {
        // The time comes from the state snapshot rather than the clock, so the result depends only
        // on the state passed in.
        val now = s.currentTimeMillis
        val hasStarted = s.startDateMillis != null && now >= s.startDateMillis
        val hasEnded = s.endDateMillis != null && now >= s.endDateMillis
        val resultPublished = s.resultDateMillis != null && now >= s.resultDateMillis

        // Example: with start 1000, end 2000, result 3000 and now 2500, a completed attempt
        // (isReAttempt) gives ENDED_WAITING_RESULT and no attempt gives MISSED_TEST. A null start
        // date always gives NOT_STARTED, and a null end date after the start keeps the test in its
        // active branch.
        val newPhase = when {
            !hasStarted -> TestPhase.NOT_STARTED
            !hasEnded -> when {
                s.isReAttempt -> TestPhase.ALREADY_SUBMITTED
                else -> TestPhase.ACTIVE
            }
            !resultPublished -> when {
                s.isReAttempt -> TestPhase.ENDED_WAITING_RESULT
                else -> TestPhase.MISSED_TEST
            }
            else -> when {
                s.isReAttempt -> TestPhase.RESULT_PUBLISHED
                else -> TestPhase.MISSED_TEST
            }
        }

        // Only the phase changes; the other fields of the snapshot pass through unchanged.
        return s.copy(testPhase = newPhase)
    }

    /**
     * Live timer loop.
     * Ticks every 1 second, updates [currentTimeMillis], and atomically recomputes [TestPhase].
     * Runs on `viewModelScope` — auto-cancelled when ViewModel is cleared.
     */
    private fun runTimer() {
        viewModelScope.launch {
            while (isActive) {
                // The clock is read once, outside the update lambda, so a retried update reuses
                // the same timestamp.
                val currentTime = Clock.currentTimeMillis()
                mutableState.update { current ->
                    computeState(current.copy(currentTimeMillis = currentTime))
                }
                // A phase boundary is therefore reflected within about one second after it passes.
                delay(1_000L)
            }
        }
    }

    // ── MCQ test load ──────────────────────────────────────────────────────────

    /** Load an MCQ/live test overview + attempt info. */
    fun loadMcqTest() {
        viewModelScope.launch {
            // Clearing the earlier error before the request keeps a stale message from showing
            // while the reload runs.
            mutableState.update { it.copy(isLoadingStatus = true, errorMessage = null) }

            val response = repository.requestQuiz(
                QuizRequest(
                    id = testId,
                    platform = currentPlatform().name
                )
            )

            when (response) {
                is ApiResult.SuccessResult -> {
                    // Every level of the response may be null, so a success with no payload still
                    // produces defaults instead of failing.
                    val testData = response.data?.data
                    val test = testData?.test
                    val currentAttempt = testData?.currentAttempt

                    // Test is considered "submitted" when the latest attempt has completed.
                    val isReAttempt = currentAttempt != null &&
                            CourseProgressState.fromValue(currentAttempt.attemptStatus) == CourseProgressState.COMPLETED

                    // A missing count becomes 0. emitLiveTest then refuses to navigate for an MCQ
                    // test and reports that there are no questions.
                    val numberOfQuestions = test?.totalQuestions ?: 0
                    val duration = test?.duration?.toString() ?: ""
                    val title = test?.title ?: testName

                    // The unnamed positional arguments are passed as fixed values. The MCQ path
                    // falls back to an empty test id, unlike the subjective path.
                    val testInformationData = TestInformationData(
                        numberOfQuestions = numberOfQuestions,
                        false,
                        false,
                        duration = duration,
                        topicName = title,
                        testId = test?.id ?: "",
                        isSubmitted = isReAttempt,
                        "",
                        description = test?.description ?: "",
                        instruction = test?.instruction,
                        null,
                        title = title,
                        null,
                        testType = QuestionType.MCQ,
                        submissionStatus = null,
                        questionPdf = null,
                        answerPdf = null,
                        submittedPdf = null,
                        solutionPdf = null,
                        startDate = test?.startDate,
                        endDate = test?.endDate,
                        resultDate = test?.resultDate,
                        isLiveTest = test?.isLiveTest == true,
                        testMarks = test?.totalMarks?.toString()
                    )

                    // Cache date markers (parsed once on data load)
                    startTime = test?.startDate?.let { parseToEpochMillis(it) }
                    // Each marker is null either when the date is absent or when it fails to
                    // parse.
                    endTime = test?.endDate?.let { parseToEpochMillis(it) }
                    resultTime = test?.resultDate?.let { parseToEpochMillis(it) }

                    // The new dates, the fresh time and the phase are written in one update, so
                    // collectors never see new dates paired with an old phase.
                    mutableState.update {
                        val updated = it.copy(
                            isLoadingStatus = false,
                            isReAttempt = isReAttempt,
                            shouldShowLeaderboard = true,
                            numberOfQuestions = numberOfQuestions,
                            startDateMillis = startTime,
                            endDateMillis = endTime,
                            resultDateMillis = resultTime,
                            currentTimeMillis = Clock.currentTimeMillis(),
                            currentAttemptInfo = currentAttempt,
                            testInformationData = testInformationData
                        )
                        // The phase is valid right away, before the timer ticks for the first
                        // time.
                        computeState(updated)
                    }

                    // Start timer only for timed or live tests.
                    val needsTimer = state.value.testInformationData?.isLiveTest == true ||
                            state.value.startDateMillis != null
                    // The condition reads the state just written. When neither holds, the phase
                    // stays as computed at load time.
                    if (needsTimer) runTimer()
                }

                is ApiResult.ErrorResult -> {
                    // Missing title or message fields fall back to generic text, so the error
                    // overlay always has something to show.
                    mutableState.update {
                        it.copy(
                            isLoadingStatus = false,
                            errorMessage = ErrorData(
                                title = response.title ?: "Error",
                                message = response.errorMessage ?: "Failed to load test"
                            )
                        )
                    }
                }

                else -> {
                    // Any other result variant only stops the loading flag and sets no error.
                    mutableState.update { it.copy(isLoadingStatus = false) }
                }
            }
        }
    }

    // ── Subjective test load ───────────────────────────────────────────────────

    /** Load a subjective test + the learner's attempt state. */
    fun loadSubjectiveTest() {
        viewModelScope.launch {
            mutableState.update { it.copy(isLoadingStatus = true, errorMessage = null) }

            val response = repository.requestSubjectiveTest(
                QuizRequest(id = testId, platform = currentPlatform().name)
            )

            when (response) {
                is ApiResult.SuccessResult -> {
                    // This path reads the attempt object of the subjective response rather than a
                    // current-attempt record.
                    val wrapper = response.data
                    val testData = wrapper?.data
                    val test = testData?.test
                    val attempt = testData?.attempt

                    // Only the statuses "submitted" and "checked" count as submitted; a null
                    // attempt or any other status does not.
                    val isSubmitted = attempt?.status == "submitted" || attempt?.status == "checked"

                    // Here a test counts as live whenever it has an end date, and its id falls
                    // back to the quiz id from navigation. The PDF links are taken from both the
                    // test and the attempt.
                    val testInformationData = TestInformationData(
                        numberOfQuestions = 0,
                        false,
                        false,
                        duration = test?.durationMinutes?.toString() ?: "",
                        topicName = test?.title ?: testName,
                        testId = test?.id ?: testId,
                        isSubmitted = isSubmitted,
                        "",
                        description = test?.description ?: "",
                        instruction = test?.instruction,
                        null,
                        title = test?.title ?: testName,
                        null,
                        testType = QuestionType.SUBJECTIVE,
                        submissionStatus = attempt?.status,
                        questionPdf = test?.questionPdf,
                        answerPdf = attempt?.checkedPdf,
                        submittedPdf = attempt?.answerPdf,
                        solutionPdf = test?.solutionPdf,
                        startDate = test?.startDate,
                        endDate = test?.endDate,
                        resultDate = test?.resultDate,
                        isLiveTest = test?.endDate != null,
                        testMarks = test?.totalMarks?.toString()
                    )

                    // Cache date markers.
                    startTime = test?.startDate?.let { parseToEpochMillis(it) }
                    endTime = test?.endDate?.let { parseToEpochMillis(it) }
                    resultTime = test?.resultDate?.let { parseToEpochMillis(it) }

                    // The submitted flag drives both isReAttempt and leaderboard visibility. The
                    // attempt info is always filled in, using an empty id and "not_started" when
                    // there is no attempt.
                    mutableState.update {
                        val updated = it.copy(
                            isLoadingStatus = false,
                            isReAttempt = isSubmitted,
                            shouldShowLeaderboard = isSubmitted,
                            numberOfQuestions = 0,
                            startDateMillis = startTime,
                            endDateMillis = endTime,
                            resultDateMillis = resultTime,
                            currentTimeMillis = Clock.currentTimeMillis(),
                            currentAttemptInfo = CurrentAttemptInfo(
                                attemptId = attempt?.id ?: "",
                                attemptStatus = attempt?.status ?: "not_started"
                            ),
                            testInformationData = testInformationData
                        )
                        computeState(updated)
                    }

                    // Start timer only if dates are present.
                    if (state.value.testInformationData?.isLiveTest == true || state.value.startDateMillis != null) {
                        // This uses the same rule as the MCQ path: the ticker runs only for a live
                        // test or when a start date is known.
                        runTimer()
                    }
                }

                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            isLoadingStatus = false,
                            errorMessage = ErrorData(
                                title = response.title ?: "Error",
                                message = response.errorMessage ?: "Failed to load test"
                            )
                        )
                    }
                }

                else -> {
                    mutableState.update { it.copy(isLoadingStatus = false) }
                }
            }
        }
    }

    // ── Actions ────────────────────────────────────────────────────────────────

    /** Restart a previously-submitted test. Calls restart API then navigates to live test. */
    fun restartTest() {
        // isActionLoading is separate from the load flag, so the instructions stay visible while
        // the restart request runs.
        viewModelScope.launch {
            mutableState.update { it.copy(isActionLoading = true, errorMessage = null) }

            // If no test has loaded yet, the restart request is sent with an empty id.
            val restartResponse = repository.fetchTestRestart(
                state.value.testInformationData?.testId ?: ""
            )
            when (restartResponse) {
                is ApiResult.SuccessResult -> {
                    // emitLiveTest launches its own coroutine, so the flag below is cleared
                    // without waiting for the navigation event to be collected.
                    emitLiveTest()
                    mutableState.update { it.copy(isActionLoading = false) }
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            isActionLoading = false,
                            errorMessage = ErrorData(
                                title = restartResponse.title ?: "Error",
                                message = restartResponse.errorMessage ?: "Failed to restart test"
                            )
                        )
                    }
                }
                else -> {
                    mutableState.update { it.copy(isActionLoading = false) }
                }
            }
        }
    }

    /** Navigate to live MCQ test. Validates that there are questions loaded. */
    fun emitLiveTest() {
        viewModelScope.launch {
            // The question-count guard applies only to non-subjective tests. A subjective test
            // always passes it because its count is set to 0.
            val currentNos = state.value.numberOfQuestions
            if (currentNos < 1 && testType != "SUBJECTIVE") {
                mutableState.update {
                    it.copy(
                        errorMessage = ErrorData(message = "There are no questions in this test.")
                    )
                }
                // Returning here sends no event; the error in the state is the only feedback.
                return@launch
            }

            // Without loaded test data, nothing happens and no error is shown.
            val testInfo = state.value.testInformationData ?: return@launch
            // The live-test route receives only the test id; everything else must be fetched by
            // the destination.
            eventChannel.send(NavAction.NavigateWithData(NavRoute.LIVE_TEST, testInfo.testId))
        }
    }

    /** Start a fresh attempt (navigates to live test). */
    fun startLiveTest() = emitLiveTest()

    /** Resume the in-progress attempt (navigates to live test). */
    fun resumeLiveTest() = emitLiveTest()

    /** Open the subjective test workspace. */
    fun openSubjectiveTest() {
        viewModelScope.launch {
            // Like emitLiveTest, this silently does nothing before a successful load.
            val testInfo = state.value.testInformationData ?: return@launch
            eventChannel.send(NavAction.NavigateWithData(NavRoute.SUBJECTIVE_TEST, testInfo.testId))
        }
    }

    // ── Post-attempt access ────────────────────────────────────────────────────

    /** Open the solution PDF. */
    fun openSolution() {
        // All three guards return before any coroutine starts, so a missing test, PDF or URL
        // produces no event and no error.
        val testInfo = state.value.testInformationData ?: return
        val solutionPdf = testInfo.solutionPdf ?: return
        val pdfUrl = solutionPdf.url ?: return
        // A missing PDF title falls back to "Solution" for the viewer header.
        val pdfTitle = solutionPdf.title ?: "Solution"
        viewModelScope.launch {
            eventChannel.send(
                NavAction.NavigateWithParams(
                    NavRoute.PDF_VIEWER,
                    mapOf("id" to pdfUrl, "title" to pdfTitle)
                )
            )
        }
    }

    /** Open the score / attempt-result screen. */
    fun openScore() {
        viewModelScope.launch {
            val attempt = state.value.currentAttemptInfo
            // Without attempt info the score route gets an empty id. After a successful subjective
            // load the attempt info is always present, but its id may still be empty.
            val id = attempt?.attemptId ?: ""
            eventChannel.send(NavAction.NavigateWithData(NavRoute.SCORE, id))
        }
    }

    /** Open the leaderboard. */
    fun openLeaderboard() {
        viewModelScope.launch {
            // Both the id and the title default to empty strings when nothing has loaded.
            val testInfo = state.value.testInformationData
            val id = testInfo?.testId ?: ""
            val leaderboardTitle = testInfo?.title ?: ""
            eventChannel.send(
                NavAction.NavigateWithParams(
                    NavRoute.LEADERBOARD,
                    mapOf("id" to id, "title" to leaderboardTitle)
                )
            )
        }
    }

    // ── Error handling ─────────────────────────────────────────────────────────

    /** Dismiss the current error. */
    fun clearError() {
        // This only clears the message and leaves the loading flags untouched.
        mutableState.update { it.copy(errorMessage = null) }
    }

    /** Show a plain message as an error overlay. */
    fun showError(message: String) {
        // The message replaces any current error, and no title is set here.
        mutableState.update { it.copy(errorMessage = ErrorData(message = message)) }
    }
}
