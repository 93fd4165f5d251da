package app.status

import app.analytics.Analytics
import app.api.Environment
import app.auth.AuthStore
import app.data.CacheStore
import app.data.JsonConfig
import app.device.DeviceDetailsJson
import app.platform.PlatformGate
import app.platform.areAllGranted
import app.result.ApiResult
import app.service.AppServices
import app.storage2.KeyValueStore
import bq.DataSource
import bq.ViewModelScopes
import com.selvario.models.CheckinState
import com.selvario.models.ErrorDataResponse
import iq.FlowConverter
import iq.StateFlowFactory
import iq.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class StatusViewModel(
    private val registrationRepository: StatusRepository,
    private val tokenStorage: KeyValueStore,
    private val responseProcessor: Environment,
    private val contactInfoSource: CacheStore,
) : DataSource() {

    private val mutableState = StateFlowFactory.create(StatusUiState())
    val state = FlowConverter.toStateFlow(mutableState)

    private var loadJob: Job? = null
    private var statusJob: Job? = null

    init {
        ViewModelScopes.scopeFor(this).launch {
            // Unreadable or undecodable data yields null and nothing is reported.
            val errorResponse = contactInfoSource.load("contact_info", null)
                ?.let { bytes -> try { JsonConfig.json.decodeFromString<ErrorDataResponse>(bytes.decodeToString()) } catch (e: Exception) { null } }

            if (errorResponse != null) {
                PlatformGate.errorState.report(errorResponse)
            }

            Analytics.Events.trackWithValue(
                name = "device",
                value = DeviceDetailsJson.instance.detailsJson,
            )

            Analytics.Events.setEnabled(true)
        }
        observeEvents()
    }

    fun fetchStatus() {
        // Only one load runs at a time; calls made while it is active are ignored rather than
        // queued.
        if (loadJob?.isActive == true) return

        loadJob = ViewModelScopes.scopeFor(this).launch {
            mutableState.update { it.copy(isLoading = true, destination = null) }

            val status = AppServices.fetchInfo()

            val errorResponse = contactInfoSource.load("contact_info", null)
                ?.let { bytes -> try { JsonConfig.json.decodeFromString<ErrorDataResponse>(bytes.decodeToString()) } catch (e: Exception) { null } }

            if (errorResponse != null) {
                PlatformGate.errorState.report(errorResponse)
            }

            if (status == CheckinState.Failed) {
                val err = AppServices.deviceName?.lowercase().orEmpty()
                // A null name becomes empty, so it matches neither marker and routes to
                // NoInternet.
                if (err.contains("security_failure") || err.contains("failed ff")) {
                    sendEvent(AuthFlow.SecurityViolation)
                } else {
                    sendEvent(AuthFlow.NoInternet)
                }
                return@launch

            }

            // A missing or empty token both count as signed out.
            val hasToken = tokenStorage.get("token").orEmpty().isNotEmpty()

            if (!hasToken) {
                val missing = AppServices.items
                if (areAllGranted(missing)) {
                    sendEvent(AuthFlow.PermissionRequired(missing))
                } else {
                    sendEvent(AuthFlow.Initial)
                }
                return@launch
            }

            // Falls back to the initial screen if no destination was chosen within three minutes.
            statusJob = launch {
                delay(180_000)
                if (mutableState.value.destination == null) {
                    sendEvent(AuthFlow.Initial)
                }
            }

            val result = registrationRepository.fetchStatus()

            // The timer is a child of loadJob, so cancelling loadJob also stops it.
            statusJob?.cancel()

            // A destination set while the request was pending, by the timeout or an unauthorized
            // signal, takes precedence and the result is dropped.
            if (mutableState.value.destination != null) return@launch

            when (result) {
                is ApiResult.ErrorResult -> {
                    if (isNetworkError(result)) {
                        sendEvent(AuthFlow.NoInternet)
                    } else {
                        sendEvent(AuthFlow.Initial)
                    }
                }

                is ApiResult.EmptyResult -> {
                    result.data?.data?.let {
                        responseProcessor.process(it)
                    }

                    val missing = AppServices.items

                    if (areAllGranted(missing)) {
                        sendEvent(AuthFlow.PermissionRequired(missing))
                    } else {
                        launchNoOp()
                        sendEvent(AuthFlow.HomeFlow)
                    }
                }

                else -> sendEvent(AuthFlow.Initial)
            }
        }
    }

    fun cancelAll() {
        // Cancelling first makes loadJob inactive, so the fetchStatus call below is not rejected
        // by its own guard.
        loadJob?.cancel()
        statusJob?.cancel()
        // Resetting clears destination, which sendEvent requires before it accepts a new event.
        mutableState.update { StatusUiState() }
        fetchStatus()
    }

    fun onPermissionsRequired(permissions: List<String>) {
        // Unlike sendEvent, this overwrites any destination already set.
        mutableState.update { current ->
            current.copy(
                isLoading = false,
                destination = AuthFlow.PermissionRequired(permissions),
            )
        }
    }

    private fun sendEvent(event: AuthFlow) {
        mutableState.update {
            // First destination wins: once one is set, later events are ignored until something
            // clears it (a new fetch or cancelAll), so the timeout, the unauthorized observer and
            // the fetch result can race safely.
            if (it.destination != null) it else it.copy(
                isLoading = false,
                destination = event,
            )
        }
    }

    private fun isNetworkError(error: ApiResult.ErrorResult<*>): Boolean {
        val msg = error.errorMessage?.lowercase().orEmpty()

        // Only failures with no HTTP status count, matched by substring; e.g. "Unable to resolve
        // host" gives true, but a 504 whose message says "timeout" gives false.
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
        ViewModelScopes.scopeFor(this).launch {}
    }

    private fun observeEvents() {
        ViewModelScopes.scopeFor(this).launch {
            AuthStore.instance.unauthorized.collect { unauthorized ->
                if (unauthorized == true) {
                    responseProcessor.awaitReady()
                    sendEvent(AuthFlow.Initial)
                    // Reset after routing so a later true emission triggers again.
                    AuthStore.instance.resetUnauthorized()
                }
            }
        }
    }
}
