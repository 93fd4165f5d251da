/*
 * Runs the login screen. On creation, two coroutines load the push token into deviceToken and
 * fetch login info that decides showGovExamLinks. The three setters update LoginUiState and
 * recompute whether the login button is enabled. submitLogin logs an attempt, marks loading,
 * checks the phone and then calls performLogin. performLogin sends the full request, logs the
 * outcome and updates state; on success it saves the session and emits NavigateUp on events.
 */
package app.login

import api.ApiService
import app.analytics.facade.AnalyticsFacade
import app.auth.UserSessionManager
import app.auth.NetworkModule
import app.device.DeviceDetailsJson
import app.device.DeviceIdHolder
import app.nav.NavAction
import app.platform.currentPlatform
import app.result.ApiResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.ErrorData
import com.selvario.models.LoginMethod
import com.selvario.models.LoginRequest
import com.selvario.models.LoginResponseWrapper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.di7.ServiceLocator

class LoginViewModel(private val repository: ApiService, private val session: UserSessionManager) :
    ViewModel() {

    /**
     * The channel is created with default capacity, so send suspends until a collector takes the
     * action; receiveAsFlow delivers each action to only one collector.
     */
    private val eventChannel = Channel<NavAction>()
    val events = eventChannel.receiveAsFlow()

    private val state = MutableStateFlow(LoginUiState())
    val stateFlow = state.asStateFlow()

    /**
     * Stays null until the init coroutine sets it. A login submitted before then sends an empty
     * token.
     */
    private var deviceToken: String? = null
    private val showGovExamLinks = MutableStateFlow(false)
    val showGovExamLinksFlow = showGovExamLinks.asStateFlow()

    init {
        // Load the device token sent along with the login request
        viewModelScope.launch {
            val token =
                ServiceLocator.getPushTokenStore().getToken() ?: ""
            setDeviceToken(token)
        }

        viewModelScope.launch {
            val loginInfo = repository.fetchLoginInfo()
            // A null login info leaves showGovExamLinks false.
            showGovExamLinks.value = loginInfo?.showGovExamLinks ?: false
        }

    }

    private val errorText = MutableStateFlow<String?>(null)
    val errorTextFlow = errorText.asStateFlow()

    private val loading = MutableStateFlow(false)
    val loadingFlow = loading.asStateFlow()

    fun setDeviceToken(token: String) {
        deviceToken = token
    }

    /**
     * The button needs a non-blank phone or email and a non-empty password. For example, phone "
     * ", email "" and password "x" leave it disabled.
     */
    fun setPhone(value: String) {
        state.update {
            it.copy(
                phoneNumber = value,
                isLoginButtonEnabled = (it.email.trim().isNotEmpty() || value.trim()
                    .isNotEmpty()) && it.password.isNotEmpty()
            )
        }
    }

    fun setEmail(value: String) {
        state.update {
            it.copy(
                email = value,
                isLoginButtonEnabled = (it.phoneNumber.trim().isNotEmpty() || value.trim()
                    .isNotEmpty()) && it.password.isNotEmpty()
            )
        }
    }

    /**
     * Password emptiness is checked without trimming, unlike phone and email.
     */
    fun setPassword(value: String) {
        state.update {
            it.copy(
                password = value,
                isLoginButtonEnabled = (it.phoneNumber.trim().isNotEmpty() || it.email.trim()
                    .isNotEmpty()) && value.isNotEmpty()
            )
        }
    }


    fun submitLogin() {
        viewModelScope.launch {

            // The attempt payload carries only phone and email, so the password never reaches this
            // analytics event.
            val request = LoginRequest(
                phone = stateFlow.value.phoneNumber.trim(),
                email = stateFlow.value.email.trim(),
            )
            val json = NetworkModule.jsonFormat
            AnalyticsFacade.logEvent(
                name = AnalyticsEvent.LOGIN_ATTEMPT,
                type = LoginMethod.PHONE_PASSWORD,
                customData = json.encodeToString(LoginRequest.serializer(), request),
                screen = AppScreen.LOGIN
            )

            // Loading is switched on before validation; isPhoneValid switches it back off when it
            // rejects the input.
            state.update { it.copy(isLoading = true, errorMessage = null) }

            if (!isPhoneValid()) {
                return@launch
            }
            performLogin()
        }
    }

    private fun isPhoneValid(): Boolean {
        val value = stateFlow.value.phoneNumber.trim()
        // Only the trimmed length is checked, not the characters. " 981234567 " trims to 9
        // characters and is rejected. Because of this, a login with only an email also stops here.
        if (value.isEmpty() || value.length != 10) {
            state.update {
                it.copy(
                    isLoading = false,
                    errorMessage = ErrorData("Invalid input", "Please enter valid phone number")
                )
            }
            return false
        }
        try {
            return true
        } catch (_: Exception) {
            state.update {
                it.copy(
                    isLoading = false,
                    errorMessage = ErrorData("Error", "Something went wrong. Please try again.")
                )
            }
            return false
        }
    }

    private suspend fun performLogin() {

        val deviceId = DeviceIdHolder.getDeviceId()
        val deviceDetails = DeviceDetailsJson.getDeviceDetailsJson()
        // The platform enum name is lowercased for the request.
        val platform = currentPlatform().name.lowercase()

        val phoneNumber = stateFlow.value.phoneNumber.trim()
        val email = stateFlow.value.email.trim()
        val password = stateFlow.value.password.trim()


        // The dial code is fixed, and the password is trimmed here although the button check did
        // not trim it.
        val request = LoginRequest(
            dialCode = "+977",
            phone = phoneNumber,
            email = email,
            password = password,
            deviceToken = deviceToken ?: "",
            deviceId = deviceId,
            platform = platform,
            deviceDetails = deviceDetails,
        )
        val result = repository.login(request = request)

        when (result) {
            is ApiResult.ErrorResult -> {
                // The server message is attached to the request before it is serialized for the
                // failure event.
                request.setErrorMessage(result.errorMessage)
                val json = NetworkModule.jsonFormat
                AnalyticsFacade.logEvent(
                    name = AnalyticsEvent.LOGIN_FAIL,
                    type = LoginMethod.PHONE_PASSWORD,
                    isSuccess = false,
                    customData = json.encodeToString(
                        LoginRequest.serializer(), request.copy(password = "")
                    ),
                    screen = AppScreen.LOGIN
                )
                state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData(
                            result.title, result.errorMessage ?: "Login failed. Please try again."
                        )
                    )
                }
            }

            is ApiResult.SuccessResult -> {
                // This cast throws if the success payload is any other type.
                val data = result.data as LoginResponseWrapper
                state.update { it.copy(isLoading = false, loginResponse = data) }
                val json = NetworkModule.jsonFormat
                AnalyticsFacade.logEvent(
                    name = AnalyticsEvent.LOGIN_SUCCESS,
                    type = LoginMethod.PHONE_PASSWORD,
                    customData = json.encodeToString(
                        LoginRequest.serializer(), request.copy(password = "")
                    ),
                    screen = AppScreen.LOGIN
                )
                // The session is saved before navigation, so the next screen sees it. The send
                // suspends until the UI collects the action.
                session.saveSession(data)
                eventChannel.send(NavAction.NavigateUp)
            }

            else -> {
                // Any other result only clears loading and shows no error message.
                state.update { it.copy(isLoading = false) }
            }
        }
    }

    fun clearError() {
        // Only the message is cleared; isLoading is left as it was.
        state.update { it.copy(errorMessage = null) }
    }
}
