/*
 * Holds the test score screen's state for one attempt, taking its ids from the navigation route.
 * loadResult fetches the first page and resets paging. loadMoreAnswers then follows nextCursor and
 * appends further answer pages. Both write into one MutableStateFlow that the UI reads through
 * uiStateFlow. The open and navigate methods send NavAction values through a channel that the UI
 * collects as uiEvents.
 */
package app.testscore

import app.network3.TestApiClient
import app.nav.NavAction
import app.nav.NavRoute
import app.result.ApiResult
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.home.navigation.TestScore
import com.selvario.models.ErrorData
import com.selvario.models.TestResultResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TestScoreViewModel(
    private val repository: TestApiClient,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Each of the three route fields decodes the route from savedStateHandle separately; a null
     * handle gives an empty string.
     */
    val attemptId: String = savedStateHandle?.let {
        it.toRoute<TestScore>()
    }?.attemptId.orEmpty()

    val testName: String = savedStateHandle?.let {
        it.toRoute<TestScore>()
    }?.title.orEmpty()

    val quizId: String = savedStateHandle?.let {
        it.toRoute<TestScore>()
    }?.quizId.orEmpty()

    /**
     * Channel() with no capacity is a rendezvous channel, so each send suspends until the UI
     * collects the event, and receiveAsFlow delivers each event to only one collector.
     */
    private val eventChannel = Channel<NavAction>()
    val uiEvents = eventChannel.receiveAsFlow()

    /**
     * Starts in the loading state. With an empty attemptId, init never fetches, so isLoading stays
     * true.
     */
    private val uiState = MutableStateFlow(TestScoreUiState(isLoading = true))
    val uiStateFlow: StateFlow<TestScoreUiState> = uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        if (attemptId.isNotEmpty()) {
            loadResult()
        }
    }

    fun loadResult() {
        viewModelScope.launch {
            uiState.update {
                // Clears answers and paging before the fetch so a reload starts from the first
                // page; summary is kept until the response replaces it.
                it.copy(isLoading = true, answers = emptyList(), hasNextPage = false, nextCursor = null, errorMessage = null)
            }

            when (val result = repository.fetchTestResult(attemptId)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    // A success with null data leaves no answers and sets hasNextPage to false,
                    // which makes loadMoreAnswers return early.
                    uiState.update {
                        it.copy(
                            isLoading = false,
                            summary = data,
                            answers = data?.answers ?: emptyList(),
                            hasNextPage = data?.hasNextPage == true,
                            nextCursor = data?.nextCursor,
                            errorMessage = null
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    // A missing title or message from the error falls back to fixed text.
                    uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load result"
                            )
                        )
                    }
                }
                else -> uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun loadMoreAnswers() {
        val current = uiState.value
        // Returns early when no further page exists or when a page request has already marked
        // itself as loading.
        if (!current.hasNextPage || current.isLoadingMoreAnswers) return

        val cursor = current.nextCursor ?: return
        // isLoadingMoreAnswers is set only once the coroutine runs, so two quick calls could both
        // pass the guard; cancelling the earlier job keeps at most one loadJob request running.
        loadJob?.cancel()

        loadJob = viewModelScope.launch {
            uiState.update { it.copy(isLoadingMoreAnswers = true) }

            when (val result = repository.fetchTestResult(attemptId, cursor)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    // Appends the new page to the held answers, so 20 held plus 10 returned gives
                    // 30, and takes the paging values from the new page.
                    uiState.update {
                        it.copy(
                            isLoadingMoreAnswers = false,
                            answers = it.answers + (data?.answers ?: emptyList()),
                            hasNextPage = data?.hasNextPage == true,
                            nextCursor = data?.nextCursor
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    // On error, answers, hasNextPage and nextCursor stay as they were, so a later
                    // call asks for the same cursor again.
                    uiState.update {
                        it.copy(
                            isLoadingMoreAnswers = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load more answers"
                            )
                        )
                    }
                }
                else -> uiState.update { it.copy(isLoadingMoreAnswers = false) }
            }
        }
    }

    /**
     * Navigates to the solution video with the question text cut to 45 characters as its title;
     * null or blank text, such as three spaces, becomes "Video".
     */
    fun openSolutionVideo(solutionId: String, questionText: String?) {
        viewModelScope.launch {
            eventChannel.send(
                NavAction.NavigateWithParams(
                    route = NavRoute.SOLUTION_VIDEO_VIEWER,
                    params = mapOf(
                        "id" to solutionId,
                        "title" to (questionText?.take(45)?.ifBlank { null } ?: "Video"),
                        "second_id" to attemptId
                    )
                )
            )
        }
    }

    /**
     * questionOrder is sent as text under second_id because params holds only strings.
     */
    fun openAnswerDetail(attemptAnswerId: String, questionOrder: Int) {
        viewModelScope.launch {
            eventChannel.send(
                NavAction.NavigateWithParams(
                    route = NavRoute.ANSWER_DETAIL,
                    params = mapOf(
                        "id" to attemptAnswerId,
                        "second_id" to questionOrder.toString()
                    )
                )
            )
        }
    }

    /**
     * Clears only errorMessage, for example after the UI has shown it; the answers and paging
     * stay.
     */
    fun resetState() {
        uiState.update { it.copy(errorMessage = null) }
    }

    fun navigateBack() {
        viewModelScope.launch {
            eventChannel.send(NavAction.NavigateDown)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only the page request is held in loadJob; the other coroutines run in viewModelScope,
        // which is cancelled when the ViewModel is cleared.
        loadJob?.cancel()
    }
}
