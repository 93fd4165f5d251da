/*
 * Drives the phone-OTP verification screen that completes either a new registration or a password
 * reset, chosen by the passwordReset flag read from the navigation route. Code input comes in
 * through updateFormState and lands in a single OtpUiState flow. submitRegistration builds a
 * request from the route values, the typed code and device data, calls register or resetPassword,
 * and logs attempt and outcome analytics; on success it hands the response to the session manager
 * and emits a navigate-up event. A countdown, started at construction and restarted by resendOtp,
 * drives remainingMillis and the isFinished flag, while support contacts and the push token load
 * in the background.
 */
package app.auth.register

import app.analytics.facade.AnalyticsFacade
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import api.ApiService
import com.selvario.auth.navigation.OTP
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.ErrorData
import com.selvario.models.LoginInfoData
import com.selvario.models.LoginMethod
import com.selvario.models.NewRegisterRequest
import com.selvario.models.OtpRequest
import com.selvario.models.RegisterResponseWrapper
import app.device.DeviceDetailsJson
import app.device.DeviceIdHolder
import app.auth.UserSessionManager
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.nav.NavAction
import app.auth.NetworkModule
import app.otp.OtpUiState
import app.platform.currentPlatform
import app.result.ApiResult
import app.di7.ServiceLocator
import app.timer.CountdownTimer

class RegisterViewModel(
    private val authApi: ApiService,
    private val countdownTimer: CountdownTimer,
    private val sessionManager: UserSessionManager,
    savedStateHandle: SavedStateHandle?,
) : ViewModel() {

    /**
     * Compose snapshot state rather than a flow, so composables reading remainingMillis recompose
     * on each tick; null means no countdown value yet or a stopped timer.
     */
    private val _remainingMillis = mutableStateOf<Long?>(null)

    /**
     * Countdown length: 2 * 60 * 1000 = 120000 ms, passed to every start of the timer.
     */
    private var countdownMillis = 2 * 60L * 1000L

    /**
     * Each route value falls back to DefaultOtpValues when there is no SavedStateHandle or the
     * route field is null; ifEmpty turns an empty default into null, so later code sees null
     * rather than an empty string.
     */
    val fullName = savedStateHandle?.toRoute<OTP>()?.fullName
        ?: DefaultOtpValues.run { fullName.ifEmpty { null } }

    val email = savedStateHandle?.toRoute<OTP>()?.email
        ?: DefaultOtpValues.run { email.ifEmpty { null } }

    val phone = savedStateHandle?.toRoute<OTP>()?.phone
        ?: DefaultOtpValues.run { phone.ifEmpty { null } }

    val password = savedStateHandle?.toRoute<OTP>()?.password
        ?: DefaultOtpValues.run { password.ifEmpty { null } }

    private val initiatedId = savedStateHandle?.toRoute<OTP>()?.initiatedId
        ?: DefaultOtpValues.run { initiatedId.ifEmpty { null } }

    /**
     * Resolves to false when neither the route nor the default supplies a value, so the
     * registration path is taken by default.
     */
    val passwordReset = savedStateHandle?.toRoute<OTP>()?.isFromForgotPassword
        ?: DefaultOtpValues.isFromForgotPassword
        ?: false

    var remainingMillis: Long?
        get() = _remainingMillis.value
        private set(value) {
            _remainingMillis.value = value
        }

    /**
     * Single source of screen state; every change goes through update with copy, which applies
     * each change atomically so writes from separate coroutines don't overwrite each other's
     * fields.
     */
    private val mutableUiState: MutableStateFlow<OtpUiState> =
        MutableStateFlow(OtpUiState())
    val uiState: StateFlow<OtpUiState> = mutableUiState.asStateFlow()


    /**
     * Continue is enabled only when the code has non-whitespace content and the input reports
     * itself filled; for example "   " with isFilled true still yields false.
     */
    fun updateFormState(otp: String, isFilled: Boolean) {
        mutableUiState.update {
            it.copy(
                isContinueEnabled = otp.trim().isNotEmpty() && isFilled,
                isFilled = isFilled,
                otp = otp
            )
        }
    }

    /**
     * Filled asynchronously by the init block; a submission made before the token arrives sends an
     * empty string instead.
     */
    var deviceToken: String? = null


    fun submitRegistration() {
        // Loading is set synchronously, before the coroutine starts, so the screen reflects it at
        // once.
        mutableUiState.update { it.copy(isContinueLoading = true) }


        viewModelScope.launch {

            val deviceId = DeviceIdHolder.getDeviceId()
            val deviceInfo = DeviceDetailsJson.getDeviceDetailsJson()
            val platform = currentPlatform().name.lowercase()


            // Built from the route values and the code currently held in uiState, with the dial
            // code fixed to +977.
            val request = NewRegisterRequest(
                name = fullName?.trim(),
                email = email?.trim(),
                dialCode = "+977",
                mobile = phone?.trim(),
                phoneOtp = uiState.value.otp,
                password = password,
                deviceToken = deviceToken ?: "",
                deviceId = deviceId,
                platform = platform,
                deviceDetails = deviceInfo,
            )

            // Copy of the request with phoneOtp blanked and password, name, email and phone null,
            // so the JSON sent to analytics never carries the code, the password or personal data.
            val analyticsRequest = NewRegisterRequest(
                name = null,
                email = null,
                dialCode = "+977",
                mobile = null,
                phoneOtp = "",
                password = null,
                deviceToken = deviceToken ?: "",
                deviceId = deviceId,
                platform = platform,
                deviceDetails = deviceInfo,
            )

            // The attempt event carries the redacted copy, encoded with the shared JSON
            // configuration.
            val json = NetworkModule.jsonFormat
            val requestJson = json.encodeToString(NewRegisterRequest.serializer(), analyticsRequest)
            val screenName = AppScreen.OTP_VERIFY

            // The success flag is left at the facade's default for attempt events
            if(passwordReset) {
                AnalyticsFacade.logEvent(
                    AnalyticsEvent.PASSWORD_RESET_ATTEMPT,
                    LoginMethod.PHONE_PASSWORD,
                    customData = requestJson,
                    screen = screenName
                )
            }else {
                AnalyticsFacade.logEvent(
                    AnalyticsEvent.REGISTER_ATTEMPT,
                    LoginMethod.PHONE_PASSWORD,
                    customData = requestJson,
                    screen = screenName
                )
            }

            // Both endpoints take the same request; only passwordReset decides which one is
            // called.
            val response =
                if (passwordReset) authApi.resetPassword(request) else authApi.register(request)

            when (response) {

                is ApiResult.ErrorResult -> {
                    request.setErrorMessage(response.errorMessage)
                    analyticsRequest.setErrorMessage(response.errorMessage)
                    // analyticsRequest now carries the server error message, so the failure
                    // event's JSON includes it while the redacted fields stay empty.
                    val responseJson =
                        json.encodeToString(NewRegisterRequest.serializer(), analyticsRequest)

                    if(passwordReset) {
                        AnalyticsFacade.logEvent(
                            AnalyticsEvent.PASSWORD_RESET_FAIL,
                            LoginMethod.PHONE_PASSWORD,
                            false,
                            responseJson,
                            screenName
                        )
                    }else {
                        AnalyticsFacade.logEvent(
                            AnalyticsEvent.REGISTER_FAIL,
                            LoginMethod.PHONE_PASSWORD,
                            false,
                            responseJson,
                            screenName
                        )
                    }

                    // Falls back to a fixed message when the server gives none; loading is cleared
                    // here because the early return below skips the shared reset at the end.
                    mutableUiState.update {
                        it.copy(
                            isContinueLoading = false,
                            errorMessage = ErrorData(
                                title = response.title,
                                message = response.errorMessage
                                    ?: "Failed to Verify OTP. Please try with right OTP."
                            )
                        )
                    }
                    // Leaves without navigating, keeping the user on the screen to try again.
                    return@launch
                }

                is ApiResult.SuccessResult -> {
                    val responseJson =
                        json.encodeToString(NewRegisterRequest.serializer(), analyticsRequest)

                    if(passwordReset) {
                        AnalyticsFacade.logEvent(
                            AnalyticsEvent.PASSWORD_RESET_SUCCESS,
                            LoginMethod.PHONE_PASSWORD,
                            customData = responseJson,
                            screen = screenName
                        )
                    }else {
                        AnalyticsFacade.logEvent(
                            AnalyticsEvent.REGISTER_SUCCESS,
                            LoginMethod.PHONE_PASSWORD,
                            customData = responseJson,
                            screen = screenName
                        )
                    }
                    // Unchecked cast: a payload of any other type throws ClassCastException inside
                    // the coroutine.
                    val data = response.data as RegisterResponseWrapper
                    // The session is updated before the navigate-up event is sent.
                    sessionManager.handleResponse(data)
                    // The channel has default rendezvous capacity, so send suspends until the
                    // screen collects the event; the loading reset below runs only after that.
                    _events.send(NavAction.NavigateUp)
                }

                else -> {

                }
            }

            // Reached after success and after any other result type; the error branch has already
            // cleared loading itself.
            mutableUiState.update { it.copy(isContinueLoading = false) }
        }
    }

    /**
     * Navigation events are one-shot: receiveAsFlow hands each NavAction to a single collector,
     * unlike the state flows.
     */
    private val _events = Channel<NavAction>()
    val events = _events.receiveAsFlow()

    fun resendOtp() {
        // The timer is cancelled, cleared and restarted before the request is sent, so a fresh
        // 120000 ms countdown begins whatever the resend outcome.
        stopCountdown()
        resetCountdown()
        startCountdown()
        mutableUiState.update {
            it.copy(
                isContinueLoading = true,
            )
        }
        viewModelScope.launch {

            // purpose tells the server which flow the new code belongs to, matching the endpoint
            // choice in submitRegistration.
            val request = OtpRequest(
                type = "phone",
                email = email?.trim(),
                dialCode = "+977",
                mobile = phone?.trim(),
                purpose = if(passwordReset) "password_reset" else "registration"
            )

            val screenName = AppScreen.CREATE_PASSWORD

            val response = authApi.resendOtp(request)

            when (response) {
                is ApiResult.SuccessResult -> {
                    // Success logs the request as sent; the failure branch below first stores the
                    // server message on the request so it appears in the logged JSON.
                    val requestJson =
                        NetworkModule.jsonFormat.encodeToString(OtpRequest.serializer(), request)
                    AnalyticsFacade.logEvent(
                        AnalyticsEvent.OTP_RESENT,
                        LoginMethod.PHONE_PASSWORD,
                        true,
                        requestJson,
                        screenName
                    )
                    mutableUiState.update { it.copy(isContinueLoading = false) }
                }

                is ApiResult.ErrorResult -> {
                    request.errorMessage = response.errorMessage
                    val requestJson =
                        NetworkModule.jsonFormat.encodeToString(OtpRequest.serializer(), request)

                    AnalyticsFacade.logEvent(
                        AnalyticsEvent.OTP_RESENT_FAILED,
                        LoginMethod.PHONE_PASSWORD,
                        false,
                        requestJson,
                        screenName
                    )

                    mutableUiState.update {
                        it.copy(
                            isContinueLoading = false,
                            errorMessage = ErrorData(
                                title = response.title,
                                message = response.errorMessage
                                    ?: "Failed to send OTP. Please try again."
                            )
                        )
                    }
                }

                else -> {
                    // Any other result type only clears loading, with no error shown and no
                    // analytics event.
                    mutableUiState.update { it.copy(isContinueLoading = false) }
                }
            }
        }
    }

    /**
     * Clears only the error, leaving the typed code, the enabled flags and the timer state
     * untouched.
     */
    fun resetState() {
        mutableUiState.update {
            it.copy(
                errorMessage = null,
            )
        }
    }

    /**
     * Support contacts stay null until fetchLoginInfo returns, and remain null if it returns null.
     */
    private val mutableSupportEmail = MutableStateFlow<String?>(null)
    val supportEmail = mutableSupportEmail.asStateFlow()

    private val mutableSupportPhone = MutableStateFlow<String?>(null)
    val supportPhone = mutableSupportPhone.asStateFlow()

    /**
     * Two separate coroutines, so a slow token lookup does not hold back the support info; the
     * countdown itself starts synchronously during construction.
     */
    init {
        viewModelScope.launch {
            deviceToken = ServiceLocator.getPushTokenStore().getToken()
        }
        viewModelScope.launch {
            val response: LoginInfoData? = authApi.fetchLoginInfo()
            mutableSupportEmail.value = response?.supportEmail
            mutableSupportPhone.value = response?.supportPhone

        }
        startCountdown()
    }

    private fun startCountdown() {
        // Ticks are requested every 1000 ms over countdownMillis, feeding onCountdownTick and then
        // onCountdownFinished.
        countdownTimer.start(
            totalMillis = countdownMillis,
            intervalMillis = 1000L,
            onTick = ::onCountdownTick,
            onFinish = ::onCountdownFinished
        )
    }

    /**
     * Cancelling also blanks remainingMillis, so no stale value shows between the stop and the
     * first tick of a new run.
     */
    private fun stopCountdown() {
        countdownTimer.cancel()
        remainingMillis = null
    }

    /**
     * isFinished goes back to false so the screen treats the restarted countdown as running.
     */
    private fun resetCountdown() {
        remainingMillis = null
        mutableUiState.update { it.copy(isFinished = false) }
    }

    private fun onCountdownTick(millisUntilFinished: Long) {
        remainingMillis = millisUntilFinished
    }

    /**
     * Only sets isFinished; remainingMillis keeps the last tick value it received.
     */
    private fun onCountdownFinished() {
        mutableUiState.update { it.copy(isFinished = true) }
    }
}
