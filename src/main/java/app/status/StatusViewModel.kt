/*
 * Decides which flow the app opens after startup and publishes it as a single destination in the
 * state flow. fetchStatus runs a device check-in, refreshes the shared error state from cached
 * contact data, checks for a stored token and granted permissions, then asks the repository for
 * status, with a three-minute fallback racing that request. Every route goes through sendEvent,
 * which keeps the first destination set, so the fetch, the timeout and the unauthorized observer
 * cannot overwrite one another. cancelAll clears that destination and starts a new fetch.
 */
package app.status

import app.analytics.Analytics
import app.auth.UserSessionManager
import app.auth.AuthStore
import app.data.CacheStore
import app.data.JsonConfig
import app.device.DeviceDetailsJson
import app.platform.getErrorState
import app.platform.areAllGranted
import app.result.ApiResult
import app.service.AppServices
import app.storage2.KeyValueStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.CheckinState
import com.selvario.models.ErrorDataResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class StatusViewModel(
    private val statusRepository: StatusRepository,
    private val tokenStorage: KeyValueStore,
    private val sessionManager: UserSessionManager,
    private val contactInfoSource: CacheStore,
) : ViewModel() {

    /**
     * Holds the loading flag and the chosen destination; a null destination means no flow has been
     * picked yet.
     */
    private val mutableState = MutableStateFlow(StatusUiState())
    val state = mutableState.asStateFlow()

    /**
     * While this job is active, further fetchStatus calls return at once, so only one load runs at
     * a time.
     */
    private var loadJob: Job? = null
    private var timeoutJob: Job? = null

    init {
        viewModelScope.launch {
            // Missing bytes or JSON that fails to decode both give null, which leaves the shared
            // error state unchanged.
            val errorResponse = contactInfoSource.load("contact_info", null)
                ?.let { bytes -> try { JsonConfig.json.decodeFromString<ErrorDataResponse>(bytes.decodeToString()) } catch (e: Exception) { null } }

            if (errorResponse != null) {
                getErrorState().value = errorResponse
            }

            Analytics.Events.trackWithValue(
                eventName = "device",
                value = DeviceDetailsJson.getDeviceDetailsJson(),
            )

            Analytics.Events.setEnabled(true)
        }
        observeEvents()
    }

    fun fetchStatus() {
        if (loadJob?.isActive == true) return

        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, destination = null) }

            val status = AppServices.checkIn()

            val errorResponse = contactInfoSource.load("contact_info", null)
                ?.let { bytes -> try { JsonConfig.json.decodeFromString<ErrorDataResponse>(bytes.decodeToString()) } catch (e: Exception) { null } }

            if (errorResponse != null) {
                getErrorState().value = errorResponse
            }

            if (status == CheckinState.Failed) {
                // The message is lowercased before matching, so "Failed FF" also routes to
                // SecurityViolation; a null message becomes empty and leads to NoInternet.
                val err = AppServices.lastError()?.lowercase().orEmpty()
                if (err.contains("security_failure") || err.contains("failed ff")) {
                    sendEvent(AppFlowState.SecurityViolation)
                } else {
                    sendEvent(AppFlowState.NoInternet)
                }
                return@launch

            }

            // A missing token and an empty token are treated the same.
            val hasToken = tokenStorage.get("token").orEmpty().isNotEmpty()

            if (!hasToken) {
                val missing = AppServices.warnings()
                if (!areAllGranted(missing)) {
                    sendEvent(AppFlowState.PermissionRequired(missing))
                } else {
                    sendEvent(AppFlowState.AuthFlow)
                }
                return@launch
            }

            // Falls back to the initial screen if no destination was chosen within three minutes.
            timeoutJob = launch {
                delay(180_000)
                // The fallback sets AuthFlow only when no other path has chosen a destination
                // during the wait.
                if (mutableState.value.destination == null) {
                    sendEvent(AppFlowState.AuthFlow)
                }
            }

            val result = statusRepository.fetchStatus()

            // Once the repository answers, the fallback timer is no longer needed.
            timeoutJob?.cancel()

            // If the timeout or the unauthorized observer has already chosen a destination, this
            // result is ignored.
            if (mutableState.value.destination != null) return@launch

            when (result) {
                is ApiResult.ErrorResult -> {
                    // Only errors without a status code can count as network errors. For example,
                    // "Connect timeout" with a null status gives NoInternet, while the same
                    // message with status 504 gives AuthFlow.
                    if (isNetworkError(result)) {
                        sendEvent(AppFlowState.NoInternet)
                    } else {
                        sendEvent(AppFlowState.AuthFlow)
                    }
                }

                is ApiResult.SuccessResult -> {
                    result.data?.data?.let {
                        sessionManager.process(it)
                    }

                    val missing = AppServices.warnings()

                    if (!areAllGranted(missing)) {
                        sendEvent(AppFlowState.PermissionRequired(missing))
                    } else {
                        launchNoOp()
                        sendEvent(AppFlowState.HomeFlow)
                    }
                }

                else -> sendEvent(AppFlowState.AuthFlow)
            }
        }
    }

    fun cancelAll() {
        loadJob?.cancel()
        timeoutJob?.cancel()
        // Cancelling loadJob makes it inactive at once, so the fetchStatus call below is not
        // blocked by the guard and starts a new load from an empty destination.
        mutableState.update { StatusUiState() }
        fetchStatus()
    }

    fun onPermissionsRequired(permissions: List<String>) {
        // Unlike sendEvent, this replaces any destination that is already set.
        mutableState.update { current ->
            current.copy(
                isLoading = false,
                destination = AppFlowState.PermissionRequired(permissions),
            )
        }
    }

    private fun sendEvent(event: AppFlowState) {
        mutableState.update {
            // The first destination wins; later events leave the state as it is until cancelAll
            // resets it.
            if (it.destination != null) it else it.copy(
                isLoading = false,
                destination = event,
            )
        }
    }

    private fun isNetworkError(error: ApiResult.ErrorResult<*>): Boolean {
        val msg = error.errorMessage?.lowercase().orEmpty()

        return error.statusCode == null && (
                msg.contains("unable to resolve host") ||
                        msg.contains("no internet") ||
                        msg.contains("network") ||
                        msg.contains("unreachable") ||
                        msg.contains("timeout") ||
                        msg.contains("connect")
                )
    }

    private fun launchNoOp() {
        viewModelScope.launch {}
    }

    private fun observeEvents() {
        viewModelScope.launch {
            AuthStore.unauthorized.collect { unauthorized ->
                if (unauthorized == true) {
                    // The AuthFlow event is sent only after the session manager is ready. The flag
                    // is then reset even if sendEvent ignored the event, so a later unauthorized
                    // signal can trigger this again.
                    sessionManager.awaitReady()
                    sendEvent(AppFlowState.AuthFlow)
                    AuthStore.resetUnauthorized()
                }
            }
        }
    }
}
