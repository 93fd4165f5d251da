/*
 * Loads one instructor's details through the repository and exposes them as a StateFlow of
 * InstructorUiState, alongside a stream of one-shot navigation events. The instructor id comes
 * from the navigation route held in the saved state, and init starts the first load only when that
 * id is non-empty. Each state change copies the current value and stores it with compareAndSet,
 * retrying if another writer changed it in between. Course taps become NavAction events sent
 * through a channel that the UI collects.
 */
package instructor.state

import app.nav.NavAction
import app.nav.NavRoute
import app.network3.InstructorRepository
import app.result.ApiResult
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.home.navigation.Instructor
import com.selvario.models.ErrorData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class InstructorViewModel(
    private val repository: InstructorRepository,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Empty when savedStateHandle is null or no Instructor comes back, so init skips the first
     * load.
     */
    val instructorId: String = savedStateHandle?.let {
        it.toRoute<Instructor>()
    }?.instructorId.orEmpty()

    /**
     * With no capacity given this is a rendezvous channel, so send waits until a collector takes
     * the event, and each event reaches only one collector.
     */
    private val eventChannel = Channel<NavAction>()
    val eventFlow: Flow<NavAction> = eventChannel.receiveAsFlow()

    /**
     * Starts as loading, so with an empty id the screen stays in this state until loadInstructor
     * is called.
     */
    private val _uiState: MutableStateFlow<InstructorUiState> = MutableStateFlow(InstructorUiState(isLoading = true))
    val uiState: StateFlow<InstructorUiState> = _uiState.asStateFlow()

    init {
        if (instructorId.isNotEmpty()) {
            loadInstructor()
        }
    }

    /**
     * Also callable again as a retry; it clears any previous error before fetching.
     */
    fun loadInstructor() {
        viewModelScope.launch {
            // Retry the compare-and-set until the new state is stored
            do {
                val current = _uiState.value
                val next = current.copy(isLoading = true, errorMessage = null)
            } while (!_uiState.compareAndSet(current, next))
            when (val result = repository.getInstructorDetails(instructorId)) {
                is ApiResult.SuccessResult -> {
                    do {
                        val current = _uiState.value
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
                    } while (!_uiState.compareAndSet(current, next))
                }

                is ApiResult.ErrorResult -> {
                    // Missing texts fall back to defaults, e.g. a null title shows "Error";
                    // earlier instructor data and courses are kept.
                    val title = result.title ?: "Error"
                    val msg = result.errorMessage ?: "Failed to load instructor details"
                    do {
                        val current = _uiState.value
                        val next = current.copy(
                            isLoading = false,
                            errorMessage = ErrorData(title, msg)
                        )
                    } while (!_uiState.compareAndSet(current, next))
                }

                else -> {
                    do {
                        val current = _uiState.value
                        val next = current.copy(
                            isLoading = false
                        )
                    } while (!_uiState.compareAndSet(current, next))
                }
            }
        }
    }

    fun openCourseDetail(courseId: String) {
        viewModelScope.launch {
            // The launch lets this return at once even though send waits for a collector.
            eventChannel.send(NavAction.NavigateWithData(NavRoute.COURSE_DETAIL, courseId))
        }
    }

    fun clearError() {
        do {
            val current = _uiState.value
            val next = current.copy(errorMessage = null)
        } while (!_uiState.compareAndSet(current, next))
    }
}
