/*
 * Library screen state: cursor-paged enrollments that start empty, the selected filter defaulting
 * to ALL, and an optional screen-level error.
 */
package library

import com.selvario.models.CursorPagingState
import com.selvario.models.EnrollmentItem
import com.selvario.models.ErrorData

data class LibraryUiState(
    val enrollments: CursorPagingState<EnrollmentItem> = CursorPagingState<EnrollmentItem>(),
    val selectedFilter: EnrollmentFilter = EnrollmentFilter.ALL,
    val errorMessage: ErrorData? = null
)
