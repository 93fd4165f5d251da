package app.pelledor

import com.selvario.models.CourseData
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData

/**
 * Wrapper fields come from the navigation arguments. They stay null when no SavedStateHandle is
 * given.
 */
data class PelleDorUiState(
    val isLoading: Boolean = false,
    val errorMessage: ErrorData? = null,
    // Using the generic paging state for the list of courses
    val courses: CursorPagingState<CourseData> = CursorPagingState(),
    //wrapper data
    val wrapperImageUrl: String? = null,
    val wrapperTitle: String? = null,
    val wrapperDescription: String? = null,
    )
