/*
 * Loads a section's courses into a StateFlow of PelleDorUiState and pages through them by cursor.
 * The section id and wrapper fields come from the navigation route once, at construction, and init
 * starts the first load. loadCourses rebuilds the course list from scratch, while loadNextPage
 * appends the page after the stored nextCursor. Both write the shared mutableState only through
 * update, and each running fetch is kept in its own Job so a reload can cancel it.
 */
package app.pelledor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.di7.DispatcherProvider
import app.network3.CourseApiClient
import app.result.ApiResult
import com.selvario.home.navigation.PelleDor
import com.selvario.models.CursorPagingState
import com.selvario.models.mergeDistinctBy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PelleDorViewModel(
    private val repository: CourseApiClient,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {
    /**
     * Null when savedStateHandle is null. Then sectionId is null and both load functions return
     * without doing anything.
     */
    private val pelleDor = savedStateHandle?.let {
        it.toRoute<PelleDor>()
    }
    private val sectionId = pelleDor?.sectionId

    /**
     * The screen-level isLoading starts as true, and only the result branches in loadCourses set
     * it back to false.
     */
    private val mutableState = MutableStateFlow(
        PelleDorUiState(
            isLoading = true,
            wrapperImageUrl = pelleDor?.imageUrl,
            wrapperTitle = pelleDor?.title,
            wrapperDescription = pelleDor?.description
        )
    )   //uiState
    val uiState = mutableState.asStateFlow()

    private var loadJob: Job? = null
    private var pageJob: Job? = null

    init {
        loadCourses()
    }

    /**
     * Fetches courses for a given section.
     */
    fun loadCourses() {
        val secId = sectionId ?: return
        // Cancel previous operation and page if still running
        loadJob?.cancel()
        // Cancelling pageJob stops a next-page result from a previous list from merging into the
        // list this reload builds.
        pageJob?.cancel()

        loadJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // Set loading state, ensure paginating is false
            mutableState.update { it.copy(courses = CursorPagingState(isLoading = true)) }

            // Called without a cursor, so the result is the first page; it replaces whatever list
            // was there.
            when (val result = repository.fetchCourses(secId)) {
                is ApiResult.SuccessResult -> {
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            courses = CursorPagingState(
                                items = mergeDistinctBy(result.data?.courses ?: emptyList()) { it.id },
                                isLoading = false,
                                hasNextPage = result.data?.hasNextPage ?: false,
                                nextCursor = result.data?.nextCursor
                            )
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            courses = CursorPagingState(isLoading = false, isError = true, errorMessage = result.errorMessage)
                        )
                    }
                }
                else -> {
                    // For any other result, only the screen flag is cleared; courses keeps the
                    // isLoading = true state set before the fetch.
                    mutableState.update { it.copy(isLoading = false) }
                }
            }
        }

    }

    /**
     * Loads the next page of courses.
     */
    fun loadNextPage() {
        val secId = sectionId ?: return
        // Check and mark paginating in one atomic update
        var shouldLoad = false
        // update may run this lambda more than once under contention, and shouldLoad is reassigned
        // on each run, so it matches the state actually stored. If a second call arrives while a
        // page is in flight, it sees isPaginating true and returns.
        mutableState.update {
            shouldLoad = it.courses.hasNextPage && !it.courses.isPaginating
            if (shouldLoad) it.copy(courses = it.courses.copy(isPaginating = true)) else it
        }
        if (!shouldLoad) {
            return
        }
        // Read after the flag is set, so the cursor sent is the one that was current when this
        // page was claimed.
        val currentState = mutableState.value.courses

        // Kept in pageJob, so loadCourses cancels it.
        pageJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // Call 'fetchCourses' again with the 'nextCursor'
            when (val result = repository.fetchCourses(secId, cursor = currentState.nextCursor)) {
                is ApiResult.SuccessResult -> {
                    // Merges into the state's current items, not currentState's, so changes made
                    // while the request ran are kept.
                    mutableState.update { state ->
                        state.copy(
                            courses = state.courses.copy(
                                items = mergeDistinctBy(state.courses.items, result.data?.courses ?: emptyList()) { it.id },
                                isPaginating = false,
                                hasNextPage = result.data?.hasNextPage ?: false,
                                nextCursor = result.data?.nextCursor
                            )
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    // Items, hasNextPage and nextCursor are left as they were, so calling
                    // loadNextPage again requests the same cursor.
                    mutableState.update {
                        it.copy(
                            courses = it.courses.copy(
                                isPaginating = false,
                                isError = true,
                                errorMessage = result.errorMessage
                            )
                        )
                    }
                }
                else -> {

                }
            }

        }
    }

    /**
     * Clears only the screen-level errorMessage; the errors set by both load functions go to
     * courses.errorMessage and isError, which stay.
     */
    fun dismissError() {
        mutableState.update { it.copy(errorMessage = null) }
    }
}
