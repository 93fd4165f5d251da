/*
 * Holds everything the instructor screen renders: loading flag, profile, courses, theme colours
 * and an optional error.
 */
package instructor.state

import com.selvario.models.ErrorData
import com.selvario.models.InstructorCourseItem
import com.selvario.models.InstructorDataResponse

/**
 * The colour strings are passed through as the repository returns them and may each be null.
 */
data class InstructorUiState(
    val isLoading: Boolean = false,
    val instructorData: InstructorDataResponse? = null,
    val courses: List<InstructorCourseItem> = emptyList(),
    val accentColor: String? = null,
    val accentDarkColor: String? = null,
    val textColor: String? = null,
    val textDarkColor: String? = null,
    val errorMessage: ErrorData? = null
)
