/*
 * Backs the profile screen: it loads the user and device list from the API when created, and it
 * exposes stored name, email, role, image and phone values as StateFlows. Sign-out, account
 * deletion and errors are tracked in one ProfileUiState that is replaced through copy on each
 * change. After a successful server sign-out it clears the local session and then sends a one-shot
 * navigation event to onboarding. The clear methods reset parts of that state once the UI has
 * shown them.
 */
package app.profile

import app.auth.UserSessionManager
import app.nav.NavAction
import app.nav.NavRoute
import app.network3.StudentApiClient
import app.result.ApiResult
import app.storage2.KeyValueStore
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.DeviceEntry
import com.selvario.models.ErrorData
import com.selvario.models.ProfileUser
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val dataStore: KeyValueStore,
    private val sessionManager: UserSessionManager,
    private val accountRepository: StudentApiClient,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    // One-time navigation events, delivered through a channel
    private val eventChannel = Channel<NavAction>()
    /**
     * receiveAsFlow hands each event to a single collector. The channel has the default rendezvous
     * capacity, so send suspends until the screen collects the event.
     */
    val navigationEvents = eventChannel.receiveAsFlow()

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Each stored key becomes a StateFlow that starts at null. The store is observed only while
     * someone collects, and for 5000 ms after the last collector leaves, so a brief gap such as a
     * configuration change does not restart it.
     */
    val name: StateFlow<String?> = dataStore
        .observe("name")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val userEmail: StateFlow<String?> = dataStore
        .observe("user_email")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val userRole: StateFlow<String?> = dataStore.observe("user_role")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val imageUri: StateFlow<String?> = dataStore.observe("image_uri")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val phoneNumber: StateFlow<String?> = dataStore.observe("phone_number")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _user = MutableStateFlow<ProfileUser?>(null)
    val user: StateFlow<ProfileUser?> = _user.asStateFlow()
    private val _devices = MutableStateFlow<List<DeviceEntry>>(emptyList())
    val devices: StateFlow<List<DeviceEntry>> = _devices.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    init {
        // The fetch starts at construction, before any UI collects. Calling loadProfile again
        // re-fetches and overwrites user and devices.
        loadProfile()
    }
    /** Loads the profile and its device list. */
    fun loadProfile() {
        viewModelScope.launch {
            // Each branch of the when below resets this flag, so a finished fetch clears it
            // whatever the result type.
            _isLoading.value = true
            val result = accountRepository.fetchProfile()
            when (result) {
                is ApiResult.SuccessResult -> {
                    // Missing data leaves the user null and the device list empty.
                    val data = result.data
                    val fetchedUser = data?.data?.user
                    _user.value = fetchedUser
                    // Devices are read from the fetched user, so a null user also yields an empty
                    // list.
                    _devices.value = fetchedUser?.device ?: emptyList()
                    _isLoading.value = false
                }

                is ApiResult.ErrorResult -> {
                    _isLoading.value = false
                    _uiState.update {
                        // A missing title becomes "Error" and a missing message gets a default.
                        // The error stays in the state until clearError is called.
                        it.copy(errorMessage = ErrorData(result.title ?: "Error", result.errorMessage ?: "Failed to load profile"))
                    }
                }

                else -> {_isLoading.value = false}
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // This flag drives the button spinner. The success and error branches both set it back
            // to false.
            _uiState.update { it.copy(isLogoutButtonLoading = true) }

            val result = accountRepository.logout()
            when (result) {
                is ApiResult.SuccessResult -> {
                    // The session is cleared only after the server confirms sign-out. Navigation
                    // is sent afterwards, and this coroutine waits at send until the event is
                    // collected.
                    _uiState.update { it.copy(isLogoutButtonLoading = false) }

                    // 1. Clear the stored session
                    sessionManager.clearSession()

                    // 2. Trigger Navigation via Channel

                    eventChannel.send(NavAction.NavigateWithData(NavRoute.ONBOARDING, data = null))
                }

                is ApiResult.ErrorResult -> {
                    _uiState.update {
                        it.copy(
                            isLogoutButtonLoading = false,
                            errorMessage = ErrorData(
                                title = "Error",
                                message = result.errorMessage ?: "Sign out failed"
                            )
                        )
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Requests account deletion. Ignored while a request is already being submitted;
     * on success the ref code and the already-requested flag go into the UI state.
     */
    fun requestAccountDeletion(reason: String, message: String?) {
        if (_uiState.value.isSubmittingDeletion) return
        viewModelScope.launch {
            // A retry clears any earlier deletionError, so a stale message is not shown while the
            // new request runs.
            _uiState.update { it.copy(isSubmittingDeletion = true, deletionError = null) }
            when (val result = accountRepository.deleteAccount(reason, message)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data?.data
                    _uiState.update {
                        it.copy(
                            isSubmittingDeletion = false,
                            deletionRefCode = data?.refCode ?: "",
                            deletionAlreadyRequested = data?.alreadyRequested ?: false,
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    _uiState.update {
                        it.copy(
                            isSubmittingDeletion = false,
                            deletionError = result.errorMessage ?: "Could not submit your request",
                        )
                    }
                }
                else -> _uiState.update { it.copy(isSubmittingDeletion = false) }
            }
        }
    }

    fun clearDeletionState() {
        // isSubmittingDeletion is left unchanged, so a submission still running will write its own
        // result afterwards.
        _uiState.update { it.copy(deletionError = null, deletionRefCode = null, deletionAlreadyRequested = false) }
    }

    fun clearError() {
        // Only the general error is cleared; deletionError is reset by clearDeletionState.
        _uiState.update { it.copy(errorMessage = null) }
    }
}
