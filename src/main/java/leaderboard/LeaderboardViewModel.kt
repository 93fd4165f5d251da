/*
 * Loads a leaderboard, identified by the navigation route, into a single state flow. The first
 * load replaces the entries and sets myRank, totalStudents and cached. loadMore then appends later
 * pages using the stored cursor, merging by attemptId. loadJob and pageJob track in-flight
 * requests, and each new load cancels both. Errors mark the entries as failed, and a failed first
 * load also sets errorMessage, which clearError resets.
 */
package leaderboard

import com.selvario.home.navigation.Leaderboard
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.mergeDistinctBy
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.di7.DispatcherProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.nav.NavAction
import app.network3.TestApiClient
import app.result.ApiResult

class LeaderboardViewModel(
    private val repository: TestApiClient,
    savedStateHandle: SavedStateHandle?
): ViewModel()  {
    
    /**
     * Without a savedStateHandle this stays null, and both load functions then return without doing
     * anything.
     */
    private val leaderboardId: String? = savedStateHandle?.let { it.toRoute<Leaderboard>() }?.testId
    
    /**
     * Read from the same route as leaderboardId, and null when no savedStateHandle is given.
     */
    val leaderboardTitle: String? = savedStateHandle?.let { it.toRoute<Leaderboard>() }?.title
    
    private val mutableState = MutableStateFlow(LeaderboardUiState())
    val state = mutableState.asStateFlow()
    
    private val eventChannel = Channel<NavAction>()
    private val events = eventChannel.receiveAsFlow()
    
    /**
     * Both jobs are kept only so loadLeaderboard can cancel them before starting over.
     */
    private var loadJob: Job? = null
    private var pageJob: Job? = null
    
    /**
     * Starts fetching as soon as the view model is created, so the screen does not need to ask for
     * the first page.
     */
    init {
        loadLeaderboard()
    }
    
    fun loadLeaderboard() {
        val id = leaderboardId ?: return
        // Cancels the previous load and page so a slower, older response cannot overwrite or join
        // the newer one.
        loadJob?.cancel()
        pageJob?.cancel()
        loadJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // Set loading for entries
            mutableState.update { it.copy(entries = CursorPagingState(isLoading = true)) }
            
            // No cursor is passed, so this request asks for the first page.
            val result = repository.fetchLeaderboard(id)
            
            when (result) {
                is ApiResult.SuccessResult -> {
                    mutableState.update { currentState ->
                        val data = result.data
                        currentState.copy(
                            entries = CursorPagingState(
                                items = data?.data ?: emptyList(),
                                isLoading = false,
                                hasNextPage = data?.hasNextPage == true,
                                nextCursor = data?.nextCursor
                            ),
                            myRank = data?.myRank,
                            totalStudents = data?.totalStudents,
                            cached = data?.cached
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update { currentState ->
                        currentState.copy(
                            entries = CursorPagingState(isLoading = false, isError = true, errorMessage = result.errorMessage),
                            errorMessage = ErrorData(title = result.title, message = result.errorMessage)
                        )
                    }
                }
                else -> mutableState.update { currentState ->
                    currentState.copy(
                        entries = CursorPagingState(isLoading = false)
                    )
                }
            }
        }
    }
    
    fun loadMore() {
        val id = leaderboardId ?: return
        // Only start a page load when another page exists and none is already in flight
        var shouldLoad = false
        mutableState.update {
            // update may rerun this lambda when writes conflict, so shouldLoad ends up matching
            // the state that was actually stored.
            val canPaginate = it.entries.hasNextPage && !it.entries.isPaginating
            shouldLoad = canPaginate
            if(canPaginate) {
                it.copy(entries = it.entries.copy(isPaginating = true))
            }
            else {
                it
            }
        }

        if (!shouldLoad) return
        
        // The cursor is read after isPaginating is set, and the guard above keeps a second call
        // from reaching this point with the same cursor.
        val currentCursor = mutableState.value.entries.nextCursor
        pageJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            
            val result = repository.fetchLeaderboard(id, currentCursor)
            
            when (result) {
                is ApiResult.SuccessResult -> {
                    mutableState.update { currentState ->
                        val data = result.data
                        currentState.copy(
                            entries = currentState.entries.copy(
                                items = mergeDistinctBy(currentState.entries.items, data?.data ?: emptyList()) { it.attemptId },
                                isPaginating = false,
                                hasNextPage = data?.hasNextPage == true,
                                nextCursor = data?.nextCursor
                            )
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    // A failed page keeps the rows already shown and only flags the error, without
                    // touching the top-level errorMessage.
                    mutableState.update { currentState ->
                        currentState.copy(
                            entries = currentState.entries.copy(isPaginating = false, isError = true, errorMessage = result.errorMessage)
                        )
                    }
                }
                else -> mutableState.update { currentState ->
                    currentState.copy(
                        entries = currentState.entries.copy(isPaginating = false)
                    )
                }
            }
        }
    }
    
    /**
     * Only the top-level message is cleared, and entries.isError stays set until the next load.
     */
    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }
}
