/*
 * Drives the library screen's cursor-paged enrollment list from EnrollmentApi.fetchPurchases and
 * exposes it as a read-only StateFlow. reload fetches the first page for the selected filter,
 * loadMore appends later pages using the stored cursor, and selectFilter resets paging before
 * reloading. Every state change runs in a compareAndSet retry loop, so an update is re-applied to
 * the latest value if another writer changed it in between. loadJob and pageJob hold the in-flight
 * requests so that reload can cancel both.
 */
package library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.CursorPagingState
import com.selvario.models.EnrollmentItem
import com.selvario.models.mergeDistinctBy
import app.di7.DispatcherProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.network3.EnrollmentApi
import app.result.ApiResult

/**
 * ViewModel for the library screen.
 *
 * - Fetches enrollments on init
 * - Supports filter by type (all / courses / packages) + status
 * - Reloads from scratch via [reload]
 * - Always pass `type` + `status` params for filtering
 */
internal class LibraryViewModel(
    val repository: EnrollmentApi
) : ViewModel() {

    /**
     * Only this class writes this state, and every write goes through a compareAndSet loop rather
     * than plain assignment.
     */
    private val mutableState: MutableStateFlow<LibraryUiState> = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = mutableState.asStateFlow()
    /**
     * The coroutine for the current first-page load; reload cancels it before replacing it.
     */
    private var loadJob: Job? = null
    /**
     * The coroutine for the latest loadMore request; reload cancels it so a stale page cannot be
     * appended to the fresh list.
     */
    private var pageJob: Job? = null

    init {
        // Starts the first fetch as soon as the ViewModel is created, using the default ALL
        // filter.
        reload()
    }

    /**
     * Apply a filter and reload from scratch.
     * Does nothing when the filter is already selected; otherwise resets pagination
     * and fetches with the new filter.
     */
    fun selectFilter(filter: EnrollmentFilter) {
        val current = mutableState.value
        // Choosing the same filter again makes no reset and no network call.
        if (current.selectedFilter == filter) return
        // Reset paging when filter changes, then reload
        do {
            // The latest state is re-read on each attempt, so a concurrent change survives; only
            // the filter and paging are replaced, and errorMessage is left as it is.
            val latest = mutableState.value
            val next = latest.copy(
                selectedFilter = filter,
                enrollments = CursorPagingState()
            )
        } while (!mutableState.compareAndSet(latest, next))
        // reload reads selectedFilter from state, so the new filter must be stored before this
        // call.
        reload()
    }

    /** Appends the next page to the existing list using the current cursor and filter. */
    fun loadMore() {
        // Assigned from whichever snapshot wins the compareAndSet, so the decision below matches
        // the state that was actually written.
        var canPaginate = false
        do {
            val current = mutableState.value
            // For example, with hasNextPage true and isPaginating false, a fetch starts. A second
            // call made before that fetch finishes sees isPaginating true and returns.
            canPaginate = current.enrollments.hasNextPage && !current.enrollments.isPaginating
            val next = if (canPaginate) {
                current.copy(enrollments = current.enrollments.copy(isPaginating = true))
            } else {
                // Writing back the unchanged value lets compareAndSet succeed at once and ends the
                // loop.
                current
            }
        } while (!mutableState.compareAndSet(current, next))

        if (!canPaginate) return

        // Read after isPaginating is set; its nextCursor is the one left by the last completed
        // page.
        val currentPaging = mutableState.value.enrollments

        pageJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // The filter is read when the coroutine runs, whereas reload reads it before
            // launching.
            val currentFilter = mutableState.value.selectedFilter
            val result = repository.fetchPurchases(
                cursor = currentPaging.nextCursor,
                filter = currentFilter.typeParam,
                status = currentFilter.statusParam
            )
            if (result is ApiResult.SuccessResult) {
                do {
                    val current = mutableState.value
                    // Combined with mergeDistinctBy keyed on enrollmentId; null page data counts
                    // as an empty list.
                    val merged = mergeDistinctBy(
                        current.enrollments.items, result.data?.data ?: emptyList()
                    ) { it.enrollmentId }
                    // Clearing isPaginating lets later loadMore calls proceed. A null hasNextPage
                    // becomes false, which stops pagination, and the cursor is replaced by the
                    // server's.
                    val next = current.copy(
                        enrollments = current.enrollments.copy(
                            items = merged,
                            isPaginating = false,
                            hasNextPage = result.data?.hasNextPage == true,
                            nextCursor = result.data?.nextCursor
                        )
                    )
                } while (!mutableState.compareAndSet(current, next))
            } else if (result is ApiResult.ErrorResult) {
                // Items already loaded are kept. The page error goes on the paging state, not on
                // the screen-level errorMessage.
                do {
                    val current = mutableState.value
                    val next = current.copy(
                        enrollments = current.enrollments.copy(
                            isPaginating = false,
                            isError = true,
                            errorMessage = result.errorMessage
                        )
                    )
                } while (!mutableState.compareAndSet(current, next))
            }
        }
    }

    /**
     * Full reload: cancels a running load and page, resets the paging state and fetches the first
     * page.
     */
    fun reload() {
        // Cancels the previous load and page so their older pages cannot overwrite or join this one.
        loadJob?.cancel()
        pageJob?.cancel()
        // Captured before launch, so this load uses the filter that was current when reload was
        // called.
        val filter = mutableState.value.selectedFilter
        loadJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            do {
                val current = mutableState.value
                // A brand-new paging state drops the old items, cursor and error flags while the
                // first page loads.
                val enrollments = CursorPagingState<EnrollmentItem>(
                    isLoading = true
                )
                val next = current.copy(
                    enrollments = enrollments
                )
            } while (!mutableState.compareAndSet(current, next))
            // No cursor is passed, so this requests the first page.
            val result = repository.fetchPurchases(
                filter = filter.typeParam,
                status = filter.statusParam
            )
            if (result is ApiResult.SuccessResult) {
                do {
                    val current = mutableState.value
                    // Single-list call keyed on enrollmentId; null data becomes an empty list.
                    val items = mergeDistinctBy(result.data?.data ?: emptyList()) { it.enrollmentId }
                    val enrollments = CursorPagingState<EnrollmentItem>(
                        items = items,
                        isLoading = false,
                        hasNextPage = result.data?.hasNextPage == true,
                        nextCursor = result.data?.nextCursor
                    )
                    val next = current.copy(
                        enrollments = enrollments
                    )
                } while (!mutableState.compareAndSet(current, next))
            } else if (result is ApiResult.ErrorResult) {
                do {
                    val current = mutableState.value
                    // On failure the list is replaced by an empty error state rather than keeping
                    // the old items; the other fields take CursorPagingState defaults.
                    val enrollments = CursorPagingState<EnrollmentItem>(
                        isError = true,
                        isLoading = false,
                        errorMessage = result.errorMessage
                    )
                    val next = current.copy(
                        enrollments = enrollments
                    )
                } while (!mutableState.compareAndSet(current, next))
            }
        }
    }

    /**
     * Clears only the screen-level errorMessage. Neither reload nor loadMore sets that field;
     * their errors stay on the enrollments paging state.
     */
    fun clearError() {
        do {
            val current = mutableState.value
            val next = current.copy(
                errorMessage = null
            )
        } while (!mutableState.compareAndSet(current, next))
    }
}
