/*
 * Drives one test or practice session screen. It reads the quiz id from the navigation route and
 * starts or resumes the attempt on the server. Everything the screen draws is exposed as one
 * immutable state snapshot in a StateFlow, and one-off navigation requests go out through a
 * channel. Every state change goes through updateState, a compare-and-set retry loop, so the
 * timer, save, check and load coroutines can change different fields without losing each other's
 * writes. In test mode, moving to another question saves the current answer and then loads the
 * target; in practice mode the user checks an answer to reveal it, then asks for the next
 * question, and a countdown forces submission when time runs out.
 */
package app.quiz.state

import app.nav.NavAction
import app.nav.NavRoute
import app.network3.TestApiClient
import app.result.ApiResult
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.home.navigation.TestTaking
import com.selvario.models.AnswerRequest
import com.selvario.models.ErrorData
import com.selvario.models.QuestionStatus
import com.selvario.models.QuestionStatusItem
import com.selvario.models.QuestionType
import com.selvario.models.TestStartResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Owns one attempt for its whole lifetime. Each kind of background work has its own Job field, so
 * it can be cancelled and replaced without touching the others.
 */
class TestViewModel(
    private val repository: TestApiClient,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * The single source of truth for the screen, written only through updateState so that
     * concurrent coroutines do not overwrite each other's fields.
     */
    private val stateFlow: MutableStateFlow<DynamicTestUiState> = MutableStateFlow(DynamicTestUiState())
    val state: StateFlow<DynamicTestUiState> = stateFlow.asStateFlow()

    /**
     * A buffered channel lets send usually return without waiting for a collector. receiveAsFlow
     * hands each NavAction to one collector once, with no replay to later collectors.
     */
    private val eventChannel = Channel<NavAction>(Channel.BUFFERED)
    val events: Flow<NavAction> = eventChannel.receiveAsFlow()

    /**
     * Kept so startCountdown can cancel an earlier countdown before starting a new one, and so
     * submitTest, exitTest and onCleared can stop the clock.
     */
    private var timerJob: Job? = null
    /**
     * A newer jump cancels a pending save-and-load, and submitTest cancels it too, so a late
     * question load cannot land after submission starts.
     */
    private var navigationJob: Job? = null
    /**
     * Replaced on each check so at most one check request from this ViewModel is in flight.
     */
    private var checkJob: Job? = null
    /**
     * Replaced on each request for the next practice question, for the same reason as checkJob.
     */
    private var nextJob: Job? = null

    // Number of timer ticks between syncs of the remaining time
    private val timeSyncInterval = 30

    /**
     * Decodes the type-safe route arguments from the saved state at construction time, before init
     * runs startTest.
     */
    private val testTaking = savedStateHandle.toRoute<TestTaking>()
    val testId: String = testTaking.quizId
    val testName: String = testTaking.title

    /**
     * Reads the current snapshot, applies the transform, and retries if another writer changed the
     * value in between. Because the transform can run more than once, it must only compute a copy.
     * For example, if the timer decrements remainingSeconds while a save sets isSaving, the loser
     * of the race recomputes from the new value, so neither change is lost.
     */
    private inline fun updateState(transform: DynamicTestUiState.() -> DynamicTestUiState) {
        do {
            val previous = stateFlow.value
            val next = previous.transform()
        } while (!stateFlow.compareAndSet(previous, next))
    }

    /**
     * This block must stay below the testTaking, testId and testName declarations.
     * Kotlin runs initializers in source order, and startTest reads testId.
     */
    init {
        // The start request is sent as soon as the ViewModel is created, so the screen does not
        // have to call startTest itself.
        startTest()
    }

    /**
     * Public so the screen can retry after a start error. It clears every busy flag and the error
     * first, so a retry begins from a clean state.
     */
    fun startTest() {
        viewModelScope.launch {
            updateState {
                copy(
                    isStarting = true,
                    isLoadingQuestion = false,
                    isSaving = false,
                    isCompleting = false,
                    isChecking = false,
                    errorMessage = null,
                )
            }

            // Any ApiResult variant other than success or error only clears isStarting and leaves
            // no error message for the user.
            when (val result = repository.fetchTestStart(testId)) {
                is ApiResult.SuccessResult -> {
                    applyStartResponse(result.data)
                }
                is ApiResult.ErrorResult -> {
                    updateState {
                        copy(
                            isStarting = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to start test",
                            ),
                        )
                    }
                }
                else -> {
                    updateState { copy(isStarting = false) }
                }
            }
        }
    }

    /**
     * Turns the start or resume response into the full initial state, then decides whether the
     * clock should run. A null response only clears isStarting.
     */
    private fun applyStartResponse(response: TestStartResponse?) {
        if (response == null) {
            updateState { copy(isStarting = false) }
            return
        }

        // A null flag counts as false, so the session is treated as a test unless the server
        // explicitly says practice.
        val isPractice = response.isPracticeMode == true

        val resolvedIsResuming = response.isResuming == true
        // Without a current order the session opens on question 1, and without a total the status
        // list is empty.
        val resolvedCurrentOrder = response.currentQuestionOrder ?: 1
        val resolvedTotalQuestions = response.totalQuestions ?: 0
        val resolvedDuration = response.duration
        // A timer exists only when duration is non-null and non-zero. For example, duration 600
        // with remainingSeconds null gives 600 seconds left; a null duration stores null and zeros
        // the times whatever the server sent.
        val hasTimer = resolvedDuration != null && resolvedDuration != 0
        val resolvedElapsed = response.elapsedSecs ?: 0
        val resolvedRemaining = response.remainingSeconds ?: resolvedDuration ?: 0

        // Maps question order to a status label. Answers without an order are dropped, and if two
        // answers share an order, toMap keeps the last one.
        val answerMap = (response.answers ?: emptyList()).mapNotNull { answer ->
            val order = answer.order ?: return@mapNotNull null
            // Answer content outranks the server's status. Selected options or non-blank text give
            // ANSWERED even if the server said SKIPPED; otherwise only an explicit skipped label
            // survives, and anything else becomes NOT_VISITED.
            val derivedStatus = when {
                !answer.selectedOptionIds.isNullOrEmpty() -> QuestionStatus.ANSWERED
                !answer.textAnswer.isNullOrBlank() -> QuestionStatus.ANSWERED
                answer.status == QuestionStatus.SKIPPED.label -> QuestionStatus.SKIPPED
                else -> QuestionStatus.NOT_VISITED
            }
            order to derivedStatus.label
        }.toMap()

        val currentQuestion = response.question
        val savedSelection = currentQuestion?.savedSelection
        val savedOptionIds = savedSelection?.selectedOptionIds ?: emptyList()
        val savedText = savedSelection?.textAnswer ?: ""
        // Used as a fallback when the question carries no saved selection, so a resumed test still
        // shows the answer recorded for the current order.
        val resumedAnswer = response.answers?.firstOrNull { it.order == resolvedCurrentOrder }

        // Practice mode always starts the current question with an empty answer, even if the
        // server saved one.
        val selectedOptionIds = if (isPractice) {
            emptyList()
        } else {
            savedOptionIds.ifEmpty { resumedAnswer?.selectedOptionIds ?: emptyList() }
        }
        val textAnswer = if (isPractice) {
            ""
        } else {
            savedText.ifBlank { resumedAnswer?.textAnswer ?: "" }
        }

        // Builds exactly totalQuestions items for orders 1..total. Answers whose order falls
        // outside that range never appear in the list.
        val statusList = List(resolvedTotalQuestions) { index ->
            val order = index + 1
            QuestionStatusItem(
                order = order,
                status = answerMap[order] ?: QuestionStatus.NOT_VISITED.label,
            )
        }

        // Resets every busy flag and clears any revealed answer, so a resume never carries over a
        // check result.
        updateState {
            copy(
                isStarting = false,
                isLoadingQuestion = false,
                isSaving = false,
                isCompleting = false,
                isChecking = false,
                attemptId = response.attemptId,
                isResuming = resolvedIsResuming,
                isPracticeMode = isPractice,
                durationSeconds = if (hasTimer) resolvedDuration else null,
                remainingSeconds = if (hasTimer) resolvedRemaining else 0,
                elapsedSeconds = if (hasTimer) resolvedElapsed else 0,
                currentQuestion = currentQuestion,
                currentQuestionOrder = resolvedCurrentOrder,
                totalQuestions = resolvedTotalQuestions,
                selectedOptionIds = selectedOptionIds,
                textAnswer = textAnswer,
                revealedAnswer = null,
                questionStatusList = statusList,
            )
        }

        // The timer runs for tests, and for practice sessions that have a duration
        if (!isPractice || hasTimer) {
            // Only a timed session gets past the first branch. If no time is left it is submitted
            // with force, which skips saving the current answer; otherwise the countdown starts.
            when {
                !hasTimer -> { }
                resolvedRemaining <= 0 -> { submitTest(force = true) }
                else -> startCountdown()
            }
        }
    }

    /**
     * Ticks once per second until the remaining time reaches zero, then forces submission.
     */
    private fun startCountdown() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            var tickCount = 0
            while (true) {
                // Checked before each delay, so a clock already at zero submits without waiting. A
                // tick that brings it to zero submits on the next loop pass.
                if (stateFlow.value.remainingSeconds <= 0) {
                    // submitTest cancels timerJob from its own coroutine, which is this loop. The
                    // break ends the loop even before that cancellation arrives.
                    submitTest(force = true)
                    break
                }
                delay(1000L)
                updateState {
                    copy(
                        remainingSeconds = maxOf(0, remainingSeconds - 1),
                        elapsedSeconds = elapsedSeconds + 1,
                    )
                }
                // With an interval of 30, the remaining time is reported to the server about every
                // 30 seconds, and the counter restarts from zero.
                tickCount++
                if (tickCount >= timeSyncInterval) {
                    tickCount = 0
                    syncTimeSpent()
                }
            }
        }
    }

    /**
     * Does nothing in practice mode. For a test it stops the clock and reports the remaining time
     * once more.
     */
    fun exitTest() {
        if (stateFlow.value.isPracticeMode) return
        timerJob?.cancel()
        syncTimeSpent()
    }

    /**
     * Sends the remaining time from a snapshot taken now. It is skipped when there is no attempt
     * yet or no time is left, and any exception from the call is caught and the result ignored.
     */
    private fun syncTimeSpent() {
        val current = stateFlow.value
        val attemptId = current.attemptId ?: return
        if (current.remainingSeconds <= 0) return
        viewModelScope.launch {
            runCatching { repository.submitRemainingTime(attemptId, current.remainingSeconds) }
        }
    }

    /**
     * For single choice, tapping the selected option clears it; otherwise it replaces the
     * selection, so [a] plus b gives [b]. For multiple choice it toggles membership, so [a] plus b
     * gives [a, b]. Other types keep the selection but still recompute the status.
     */
    fun selectAnswer(optionId: String) {
        val current = stateFlow.value
        if (!current.isIdle) return
        val type = QuestionType.fromValue(current.currentQuestion?.type ?: "")
        val updatedOptions = when (type) {
            QuestionType.MCQ_SINGLE -> {
                if (optionId in current.selectedOptionIds) emptyList() else listOf(optionId)
            }
            QuestionType.MCQ_MULTIPLE -> {
                if (optionId in current.selectedOptionIds) current.selectedOptionIds - optionId
                else current.selectedOptionIds + optionId
            }
            else -> current.selectedOptionIds
        }
        // An emptied selection goes back to NOT_VISITED rather than SKIPPED; SKIPPED comes only
        // from the server or from resolveStatus after a save.
        val status = if (updatedOptions.isNotEmpty()) QuestionStatus.ANSWERED else QuestionStatus.NOT_VISITED
        updateState {
            copy(
                selectedOptionIds = updatedOptions,
                questionStatusList = questionStatusList.withStatus(currentQuestionOrder, status.label),
            )
        }
    }

    /**
     * Keeps the text as typed; blank text marks the question NOT_VISITED again.
     */
    fun updateTextAnswer(text: String) {
        if (!stateFlow.value.isIdle) return
        val status = if (text.isNotBlank()) QuestionStatus.ANSWERED else QuestionStatus.NOT_VISITED
        updateState {
            copy(
                textAnswer = text,
                questionStatusList = questionStatusList.withStatus(currentQuestionOrder, status.label),
            )
        }
    }

    /**
     * Clears both answer kinds at once, so it works for any question type.
     */
    fun clearAnswer() {
        if (!stateFlow.value.isIdle) return
        // The order is taken from the same snapshot that passed the idle check, not re-read inside
        // the transform.
        val order = stateFlow.value.currentQuestionOrder
        updateState {
            copy(
                selectedOptionIds = emptyList(),
                textAnswer = "",
                questionStatusList = questionStatusList.withStatus(
                    order,
                    QuestionStatus.NOT_VISITED.label,
                ),
            )
        }
    }

    /**
     * Test mode only. Jumps to the same question, to an order outside 1..totalQuestions, or while
     * the model is busy are ignored.
     */
    fun navigateToQuestion(order: Int) {
        val current = stateFlow.value
        if (current.isPracticeMode) return
        if (current.isBusy) return
        if (order == current.currentQuestionOrder) return
        if (order < 1 || order > current.totalQuestions) return

        navigationJob?.cancel()
        navigationJob = viewModelScope.launch {
            saveCurrentAnswer(targetOrder = order)
        }
    }

    /**
     * Saves the answer shown now and, only on success, loads the target question. On failure the
     * user stays on the current question with an error.
     */
    private suspend fun saveCurrentAnswer(targetOrder: Int) {
        val current = stateFlow.value
        val attemptId = current.attemptId ?: return
        updateState { copy(isSaving = true, errorMessage = null) }

        val request = AnswerRequest(
            order = current.currentQuestionOrder,
            selectedOptionIds = current.selectedOptionIds,
            textAnswer = current.textAnswer,
        )
        when (val result = repository.submitAnswer(attemptId, request)) {
            is ApiResult.SuccessResult -> {
                // Uses the server's status when its label matches a known QuestionStatus;
                // otherwise the status is derived locally from what was sent.
                val resolvedStatus = result.data?.status?.let { label ->
                    QuestionStatus.entries.firstOrNull { it.label == label }
                } ?: resolveStatus(
                    current.selectedOptionIds,
                    current.textAnswer,
                )
                updateQuestionStatus(current.currentQuestionOrder, resolvedStatus)
                updateState { copy(isSaving = false) }
                // Runs after isSaving is cleared, so the loading flag and the saving flag are not
                // both set.
                fetchQuestion(order = targetOrder)
            }
            is ApiResult.ErrorResult -> {
                updateState {
                    copy(
                        isSaving = false,
                        errorMessage = ErrorData(
                            title = result.title ?: "Error",
                            message = result.errorMessage ?: "Failed to save answer",
                        ),
                    )
                }
            }
            else -> {
                updateState { copy(isSaving = false) }
            }
        }
    }

    /**
     * Loads the question at the given order and replaces the current answer with the selection
     * saved on the server. The server's order wins when present, and a null body only clears the
     * loading flag.
     */
    private suspend fun fetchQuestion(order: Int) {
        val current = stateFlow.value
        val attemptId = current.attemptId ?: return
        updateState { copy(isLoadingQuestion = true) }

        when (val result = repository.fetchQuestionByOrder(attemptId, order)) {
            is ApiResult.SuccessResult -> {
                val response = result.data
                if (response == null) {
                    updateState { copy(isLoadingQuestion = false) }
                    return
                }
                val question = response.question
                val savedSelection = response.question?.savedSelection

                // Unlike the start response, no fallback to other answers applies here; a question
                // without a saved selection shows an empty answer.
                updateState {
                    copy(
                        isLoadingQuestion = false,
                        currentQuestion = question,
                        currentQuestionOrder = response.order ?: order,
                        selectedOptionIds = savedSelection?.selectedOptionIds ?: emptyList(),
                        textAnswer = savedSelection?.textAnswer ?: "",
                    )
                }
            }

            is ApiResult.ErrorResult -> {
                updateState {
                    copy(
                        isLoadingQuestion = false,
                        errorMessage = ErrorData(
                            title = result.title ?: "Error",
                            message = result.errorMessage ?: "Failed to load question",
                        ),
                    )
                }
            }
            else -> {
                updateState { copy(isLoadingQuestion = false) }
            }
        }
    }

    /**
     * Practice mode only, and only after the current answer has been revealed.
     */
    fun goToNextQuestion() {
        val current = stateFlow.value
        val attemptId = current.attemptId ?: return
        if (!current.isPracticeMode) return
        if (current.isBusy) return
        if (!current.hasRevealedAnswer) return

        nextJob?.cancel()
        nextJob = viewModelScope.launch {

            updateState { copy(isLoadingQuestion = true, errorMessage = null) }

            when (val result = repository.fetchNextQuestion(attemptId)) {
                is ApiResult.SuccessResult -> {
                    val response = result.data
                    // When the server reports no further question, the session is submitted
                    // instead of loading anything.
                    if (response != null && !response.hasNext) {
                        updateState { copy(isLoadingQuestion = false) }
                        submitTest()
                        return@launch
                    }
                    // The answer fields and the revealed result are reset so the next question
                    // starts unanswered.
                    updateState {
                        copy(
                            isLoadingQuestion = false,
                            currentQuestion = response?.question,
                            currentQuestionOrder = response?.order ?: currentQuestionOrder,
                            selectedOptionIds = emptyList(),
                            textAnswer = "",
                            revealedAnswer = null,
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    updateState {
                        copy(
                            isLoadingQuestion = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load next question",
                            ),
                        )
                    }
                }
                else -> {
                    updateState { copy(isLoadingQuestion = false) }
                }
            }
        }
    }

    /**
     * Practice mode only. It needs an answer and runs at most once per question, because a
     * revealed answer blocks further checks.
     */
    fun checkAnswer() {
        val current = stateFlow.value
        val attemptId = current.attemptId ?: return
        if (!current.isPracticeMode) return
        if (current.isBusy || current.hasRevealedAnswer || !current.hasAnswer) return

        checkJob?.cancel()
        checkJob = viewModelScope.launch {

            updateState { copy(isChecking = true, errorMessage = null) }

            val request = AnswerRequest(
                order = current.currentQuestionOrder,
                selectedOptionIds = current.selectedOptionIds,
                textAnswer = current.textAnswer,
            )

            when (val result = repository.postAnswer(attemptId, request)) {
                is ApiResult.SuccessResult -> {
                    val response = result.data
                    // Missing fields become defaults, so a null body shows an incorrect result
                    // with zero marks.
                    val revealed = RevealedAnswer(
                        isCorrect = response?.isCorrect ?: false,
                        correctOptionIds = response?.correctOptionIds ?: emptyList(),
                        correctAnswerText = response?.correctAnswerText,
                        explanation = response?.explanation,
                        explanationImageUrl = response?.explanationImageUrl,
                        solutionVideoUrl = response?.solutionVideoUrl,
                        marksObtained = response?.marksObtained ?: 0.0,
                    )

                    // An omitted or unknown status label marks the question SKIPPED.
                    val resolvedStatus = response?.status?.let { label ->
                        QuestionStatus.entries.firstOrNull { it.label == label }
                    } ?: QuestionStatus.SKIPPED

                    updateQuestionStatus(current.currentQuestionOrder, resolvedStatus)
                    updateState { copy(isChecking = false, revealedAnswer = revealed) }
                }

                is ApiResult.ErrorResult -> {
                    updateState {
                        copy(
                            isChecking = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to check answer",
                            ),
                        )
                    }
                }
                else -> {
                    updateState { copy(isChecking = false) }
                }
            }
        }
    }

    /**
     * With force set, or in practice mode, the current answer is not sent before completion.
     * Otherwise it is sent first, and its result is ignored, so completion proceeds even if that
     * save fails.
     */
    fun submitTest(force: Boolean = false) {
        val current = stateFlow.value
        val attemptId = current.attemptId ?: return
        if (current.isCompleting) return
        navigationJob?.cancel()
        viewModelScope.launch {
            // Stopped inside the coroutine so the clock does not fire another forced submission
            // while this one is running.
            timerJob?.cancel()
            updateState { copy(isCompleting = true, errorMessage = null) }

            if (!force && !current.isPracticeMode) {
                val request = AnswerRequest(
                    order = current.currentQuestionOrder,
                    selectedOptionIds = current.selectedOptionIds,
                    textAnswer = current.textAnswer,
                )
                repository.submitAnswer(attemptId, request)
            }

            when (val result = repository.completeTest(attemptId)) {
                is ApiResult.SuccessResult -> {
                    // A success result leads to one of three paths. success false shows a wait
                    // message that navigates back on dismissal; success true sends the attempt id
                    // to the score route; a null body or null flag only clears isCompleting.
                    updateState { copy(isCompleting = false) }
                    val response = result.data
                    if (response != null && response.success == false) {
                        val publishDate = response.resultDate?.let { formatTimestamp(it) }
                        updateState {
                            copy(
                                errorMessage = ErrorData(
                                    title = "Please wait for results",
                                    message = "Results will be published" + (publishDate?.let { " on $it" } ?: ""),
                                ),
                                navigateBackOnErrorDismiss = true,
                            )
                        }
                    } else if (response != null && response.success == true) {
                        eventChannel.send(NavAction.NavigateWithData(NavRoute.SCORE, attemptId))
                    }
                }

                is ApiResult.ErrorResult -> {
                    updateState {
                        copy(
                            isCompleting = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to submit test",
                            ),
                        )
                    }
                }
                else -> {
                    updateState { copy(isCompleting = false) }
                }
            }
        }
    }

    /**
     * The flag is read before it is cleared, so the back navigation is sent only once per message.
     */
    fun dismissError() {
        val shouldNavigateBack = stateFlow.value.navigateBackOnErrorDismiss
        updateState {
            copy(
                errorMessage = null,
                navigateBackOnErrorDismiss = false,
            )
        }
        if (shouldNavigateBack) {
            viewModelScope.launch {
                eventChannel.send(NavAction.NavigateDown)
            }
        }
    }

    /**
     * Changes the status of one question by order, leaving every other field untouched.
     */
    private fun updateQuestionStatus(order: Int, status: QuestionStatus) {
        updateState {
            copy(
                questionStatusList = questionStatusList.withStatus(order, status.label),
            )
        }
    }

    /**
     * Returns a new list in the same order. If no item has that order, the result equals the
     * input.
     */
    private fun List<QuestionStatusItem>.withStatus(
        order: Int,
        status: String,
    ): List<QuestionStatusItem> = map { item ->
        if (item.order == order) item.copy(status = status) else item
    }

    /**
     * Used only after a save. Here an empty answer counts as SKIPPED, while local edits in
     * selectAnswer mark it NOT_VISITED.
     */
    private fun resolveStatus(
        selectedOptionIds: List<String>,
        textAnswer: String,
    ): QuestionStatus = if (selectedOptionIds.isEmpty() && textAnswer.isBlank()) {
        QuestionStatus.SKIPPED
    } else {
        QuestionStatus.ANSWERED
    }

    /**
     * viewModelScope is also cancelled when the ViewModel is cleared; these cancels stop the
     * tracked jobs explicitly as part of that teardown.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        navigationJob?.cancel()
        checkJob?.cancel()
        nextJob?.cancel()
    }
}
