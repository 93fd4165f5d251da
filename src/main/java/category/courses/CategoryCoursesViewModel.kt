/*
 * Loads a category's subcategories and its cursor-paged courses, and publishes every change
 * through one MutableStateFlow that the UI reads as uiStateFlow. Construction starts both the
 * subcategory load and a first course fetch, and a successful subcategory load selects the first
 * entry and fetches again. reloadCourses and loadNextPage share the courses slice of state: a
 * reload cancels any running fetch or page and resets the list, while paging appends to it and
 * advances nextCursor. Selecting a different subcategory clears the list and reloads.
 */
package category.courses

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.di7.DispatcherProvider
import app.network3.CourseApiClient
import app.nav.NavAction
import app.result.ApiResult
import com.selvario.home.navigation.CategoryCourse
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.SubcategoryItem
import com.selvario.models.mergeDistinctBy
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class CategoryCoursesViewModel(
    private val repository: CourseApiClient,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Both values are null when no SavedStateHandle is given, and categoryId is still passed
     * unchanged to each repository call.
     */
    val categoryId = savedStateHandle?.toRoute<CategoryCourse>()?.mainCategoryId
    val categoryName = savedStateHandle?.toRoute<CategoryCourse>()?.title


    /**
     * Both loading flags start true, so the first collected state shows loading before the init
     * coroutines have run.
     */
    private val uiState = MutableStateFlow(
        CategoryCoursesUiState(
            isSubCategoryLoading = true,
            courses = CursorPagingState(isLoading = true)
        )
    )
    val uiStateFlow = uiState.asStateFlow()

    private val navActions = Channel<NavAction>()
    /**
     * receiveAsFlow hands each sent action to a single collector, so a navigation event is
     * consumed once rather than replayed.
     */
    val actionFlow: Flow<NavAction> = navActions.receiveAsFlow()

    /**
     * job holds the current first-page fetch and pageJob the current next-page fetch, and
     * reloadCourses cancels both.
     */
    private var job: Job? = null
    private var pageJob: Job? = null

    init {
        // Both launch at once, so the first course fetch uses whatever subcategory is selected
        // when it reads state, possibly none; loaded subcategories then fetch the first one's.
        loadSubcategories()
        reloadCourses()
    }

    private fun loadSubcategories() {
        viewModelScope.launch {
            uiState.update { it.copy(isSubCategoryLoading = true) }
            // Any result other than success or error only clears the loading flag.
            when (val result = repository.fetchSubcategories(categoryId)) {
                is ApiResult.SuccessResult -> {
                    // A null payload counts as an empty list, which leaves selectedSubCategory
                    // null.
                    val list = result.data?.data ?: emptyList()
                    uiState.update {
                        it.copy(
                            isSubCategoryLoading = false,
                            subCategories = list,
                            selectedSubCategory = list.firstOrNull()
                        )
                    }
                    // Fetches again for the newly selected first subcategory, which cancels the
                    // init fetch if it is still running.
                    reloadCourses()
                }

                is ApiResult.ErrorResult -> {
                    // Failure goes to the top-level errorMessage, which stays until dismissError
                    // clears it, and the course state is left untouched.
                    uiState.update {
                        it.copy(
                            isSubCategoryLoading = false,
                            errorMessage = ErrorData(
                                title = result.title,
                                message = result.errorMessage
                            )
                        )
                    }
                }

                else -> uiState.update { it.copy(isSubCategoryLoading = false) }
            }
        }
    }

    fun reloadCourses() {
        // Cancelling the previous fetch and page keeps a slower, older response from overwriting
        // or joining the list for a newer selection.
        job?.cancel()
        pageJob?.cancel()
        job = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // Reset UI state for a fresh fetch
            uiState.update { it.copy(courses = CursorPagingState(isLoading = true)) }

            // Read after the reset, so it reflects the selection in force when this coroutine
            // runs.
            val selectedSub = uiState.value.selectedSubCategory

            when (val result =
                repository.fetchCategoryCourses(categoryId, selectedSub?.id)) {
                is ApiResult.SuccessResult -> {
                    val wrapper = result.data
                    // A null wrapper yields an empty list with hasNextPage false.
                    val list = mergeDistinctBy(wrapper?.data ?: emptyList()) { it.id }
                    uiState.update {
                        it.copy(
                            courses = CursorPagingState(
                                items = list,
                                isLoading = false,
                                hasNextPage = wrapper?.hasNextPage ?: false,
                                nextCursor = wrapper?.nextCursor
                            )
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    // An error replaces the whole paging state, so earlier items and the cursor
                    // are dropped.
                    uiState.update {
                        it.copy(
                            courses = CursorPagingState(
                                isLoading = false,
                                isError = true,
                                errorMessage = result.errorMessage
                            )
                        )
                    }
                }

                else -> {}
            }
        }
    }

    fun loadNextPage() {
        var shouldLoad = false
        // update may rerun its lambda when another writer races it, so shouldLoad is reassigned on
        // each attempt and keeps the value from the applied one. For example, with hasNextPage
        // true and isPaginating false, a first call sets isPaginating and launches, and a second
        // call before it finishes sees isPaginating true and returns.
        uiState.update { state ->
            shouldLoad = state.courses.hasNextPage && !state.courses.isPaginating
            if (shouldLoad) {
                state.copy(courses = state.courses.copy(isPaginating = true))
            } else state
        }

        // Only launch if this call's atomic update set isPaginating to true
        if (!shouldLoad) return

        // Captures nextCursor before the coroutine starts, for the request below.
        val courses = uiState.value.courses

        pageJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            val selectedSub = uiState.value.selectedSubCategory
            // Kept in pageJob, so reloadCourses cancels it.
            when (val result = repository.fetchCategoryCourses(
                categoryId = categoryId, subCategoryId = selectedSub?.id,
                cursor = courses.nextCursor
            )) {
                is ApiResult.SuccessResult -> {
                    val wrapper = result.data
                    uiState.update { state ->
                        val current = state.courses
                        val combined =
                            mergeDistinctBy(current.items, wrapper?.data ?: emptyList()) { it.id }
                        state.copy(
                            courses = current.copy(
                                isPaginating = false,
                                items = combined,
                                hasNextPage = wrapper?.hasNextPage ?: false,
                                nextCursor = wrapper?.nextCursor
                            )
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    // Unlike a failed reload, a failed page keeps the loaded items and cursor and
                    // only flags the error.
                    uiState.update { state ->
                        val current = state.courses
                        state.copy(
                            courses = current.copy(
                                isPaginating = false,
                                isError = true,
                                errorMessage = result.errorMessage
                            )
                        )
                    }
                }

                else -> {}
            }
        }
    }

    fun selectSubCategory(item: SubcategoryItem) {
        // Choosing the subcategory that is already selected does nothing, which avoids a needless
        // refetch.
        if (uiState.value.selectedSubCategory?.id == item.id) return
        // The old list is cleared at once, and reloadCourses then sets isLoading.
        uiState.update {
            it.copy(
                selectedSubCategory = item,
                courses = CursorPagingState()
            )
        }
        reloadCourses()
    }


    fun dismissError() {
        uiState.update { it.copy(errorMessage = null) }
    }
}
