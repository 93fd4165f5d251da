package instructor.state

import app.nav.NavAction
import app.nav.NavRoute
import app.network3.InstructorRepository
import app.result.ApiResult
import bq.B
import bq.C
import bq.u
import bw.aa
import com.selvario.home.navigation.Instructor
import com.selvario.models.ErrorData
import iq.J
import iq.L
import iq.f
import iq.h
import iq.w
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class InstructorViewModel(
    private val repository: InstructorRepository,
    contextProvider: u?
) : B() {

    /**
     * Empty when contextProvider is null or no Instructor comes back, so init skips the first
     * load.
     */
    val instructorId: String = contextProvider?.let {
        aa.a(it, Instructor::class, emptyMap()) as Instructor?
    }?.instructorId.orEmpty()

    private val eventChannel = Channel<NavAction>()
    val eventFlow: f<NavAction> = h.a(eventChannel)

    /**
     * Starts as loading, so with an empty id the state stays loading until loadInstructor is
     * called.
     */
    private val _uiState: w<InstructorUiState> = L.a(InstructorUiState(isLoading = true))
    val uiState: J<InstructorUiState> = h.a(_uiState)

    init {
        if (instructorId.isNotEmpty()) {
            loadInstructor()
        }
    }

    fun loadInstructor() {
        C.a(this).launch {
            // Retry the compare-and-set until the new state is stored
            do {
                val current = _uiState.c()
                val next = current.copy(isLoading = true, errorMessage = null)
            } while (!_uiState.a(current, next))
            // Loading is set and the old error cleared before the request, so a retry hides a
            // stale error while it runs.
            when (val result = repository.getInstructorDetails(instructorId)) {
                is ApiResult.EmptyResult -> {
                    // Every instructor field is replaced, with nulls and an empty course list when
                    // data is null.
                    do {
                        val current = _uiState.c()
                        val data = result.data
                        val instructor = data?.instructorData
                        val next = current.copy(
                            isLoading = false,
                            instructorData = instructor,
                            courses = data?.courses ?: emptyList(),
                            accentColor = data?.accentColor,
                            accentDarkColor = data?.accentDarkColor,
                            textColor = data?.textColor,
                            textDarkColor = data?.textDarkColor,
                            errorMessage = null
                        )
                    } while (!_uiState.a(current, next))
                }

                is ApiResult.ErrorResult -> {
                    val title = result.title ?: "Error"
                    val msg = result.errorMessage ?: "Failed to load instructor details"
                    do {
                        val current = _uiState.c()
                        // Only loading and error change, so data from an earlier load stays
                        // visible.
                        val next = current.copy(
                            isLoading = false,
                            errorMessage = ErrorData(title, msg)
                        )
                    } while (!_uiState.a(current, next))
                }

                else -> {
                    // Other results end loading and keep earlier data.
                    do {
                        val current = _uiState.c()
                        val next = current.copy(
                            isLoading = false
                        )
                    } while (!_uiState.a(current, next))
                }
            }
        }
    }

    fun openCourseDetail(courseId: String) {
        C.a(this).launch {
            // The channel has no buffer, so send suspends until a collector takes the event.
            eventChannel.send(NavAction.NavigateWithData(NavRoute.COURSE_DETAIL, courseId))
        }
    }

    fun clearError() {
        do {
            val current = _uiState.c()
            val next = current.copy(errorMessage = null)
        } while (!_uiState.a(current, next))
    }
}
