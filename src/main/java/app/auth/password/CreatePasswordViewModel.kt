/*
 * Holds the create-password screen's state and sends the OTP request that follows it. Each
 * keystroke goes through updatePassword, which stores the text and recomputes the validity flags
 * and the continue-button flag in one StateFlow. sendOtp calls the API, logs an analytics event
 * and then either emits a navigation action on a channel or puts an error into the UI state. The
 * route arguments come from the SavedStateHandle when present, otherwise from SignUpFormStore.
 */
package app.auth.password

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import api.ApiService
import app.analytics.facade.AnalyticsFacade
import app.auth.NetworkModule
import app.nav.NavAction
import app.result.ApiResult
import app.signup.SignUpFormStore
import com.selvario.auth.navigation.CreatePassword
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.ErrorData
import com.selvario.models.LoginMethod
import com.selvario.models.OtpRequest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * When savedStateHandle is null, every argument below comes from SignUpFormStore.
 */
class CreatePasswordViewModel(
    private val repository: ApiService,
    savedStateHandle: SavedStateHandle?
    ) : ViewModel() {

    // Extract arguments, falling back to the sign-up form values
    val fullName = savedStateHandle?.toRoute<CreatePassword>()?.fullName ?: SignUpFormStore.fullName.takeIf { it.isNotEmpty() }
    /**
     * takeIf turns an empty store value into null, so a missing route email and an empty stored
     * email both give null.
     */
    val email = savedStateHandle?.toRoute<CreatePassword>()?.email ?: SignUpFormStore.email.takeIf { it.isNotEmpty() }
    val phoneNumber = savedStateHandle?.toRoute<CreatePassword>()?.phoneNumber ?: SignUpFormStore.phoneNumber.takeIf { it.isNotEmpty() }
    /**
     * Falls back to the form store's isFromForgotPassword, then to false if that is also null.
     */
    val isPasswordReset = savedStateHandle?.toRoute<CreatePassword>()?.isFromForgotPassword ?: SignUpFormStore.isFromForgotPassword ?: false

    // OTP Navigation Channel
    private val _otpChannel = Channel<NavAction>()
    /**
     * Channel() is a rendezvous channel, so each send suspends until a collector takes the action,
     * and each action reaches only one collector.
     */
    val otpEvents = _otpChannel.receiveAsFlow()

    // UI State
    private val _uiState = MutableStateFlow(CreatePasswordUiState())
    val uiState = _uiState.asStateFlow()

    // Update password and trigger validation
    fun updatePassword(newPassword: String) {
        // The password must be stored first, because validatePassword reads it back from
        // _uiState.value.
        _uiState.update { it.copy(userPassword = newPassword) }
        validatePassword()
    }

    // Validation Rules
    private fun validatePassword() {
        // if user password character length is between 8 and 30 characters (inclusive)
        _uiState.update { it.copy(isValidCharacterLength = _uiState.value.userPassword.length in 8..30) }

        // Use Regex to check for any special character
        val hasSpecialChar = specialCharRegex.containsMatchIn(_uiState.value.userPassword)
        // Each flag is written before the continue check below reads it back from the state.
        _uiState.update { it.copy(isValidSpecialCharacter = hasSpecialChar) }

        // Validate continue button state
        // check if password length is valid and password must have at least one special Character
        if (_uiState.value.isValidCharacterLength &&
            _uiState.value.isValidSpecialCharacter
        ) {
            // Both rules must hold: a 31-character password keeps the button disabled whatever
            // characters it contains.
            _uiState.update { it.copy(isContinueEnabled = true) }
        } else _uiState.update { it.copy(isContinueEnabled = false) }
    }

    // Send OTP
    fun sendOtp() {
        // Loading is set before the coroutine starts, so the UI shows it at once.
        _uiState.update { it.copy(isContinueLoading = true) }
        viewModelScope.launch {

            // The request's purpose follows isPasswordReset: "password_reset" when true,
            // "registration" otherwise.
            val otpRequest = OtpRequest(
                type = "phone",
                email = email?.trim(),
                dialCode = "+977",
                mobile = phoneNumber?.trim(),
                purpose = if (isPasswordReset) {
                    "password_reset"
                } else {
                    "registration"
                }
            )

            // Only SuccessResult counts as success. Any other result just falls through to the
            // loading reset.
            when (val result = repository.sendOtp(otpRequest)) {
                is ApiResult.SuccessResult -> {
                    // Email and mobile are set to null in the copy that is encoded for analytics,
                    // so only the other request fields are logged.
                    AnalyticsFacade.logEvent(
                        name = AnalyticsEvent.OTP_SENT,
                        type = LoginMethod.PHONE_PASSWORD,
                        customData = NetworkModule.jsonFormat.encodeToString(otpRequest.copy(email = null, mobile = null)),
                        screen = AppScreen.CREATE_PASSWORD
                    )

                    // Because the channel is rendezvous, the loading reset below waits until the
                    // UI collects this action.
                    _otpChannel.send(NavAction.NavigateUp)
                }
                is ApiResult.ErrorResult -> {
                    // The error is set on the request first, so the copy encoded for analytics
                    // includes it.
                    otpRequest.errorMessage = result.errorMessage
                    AnalyticsFacade.logEvent(
                        name = AnalyticsEvent.OTP_SENT_FAILED,
                        type = LoginMethod.PHONE_PASSWORD,
                        isSuccess = false,
                        customData = NetworkModule.jsonFormat.encodeToString(otpRequest.copy(email = null, mobile = null)),
                        screen = AppScreen.CREATE_PASSWORD
                    )
                    // A null server message is replaced with the fixed retry text, while the title
                    // is passed through unchanged.
                    val message = result.errorMessage ?: "Failed to send OTP. Please try again."
                    _uiState.update {
                        it.copy(
                            isContinueLoading = false,
                            errorMessage = ErrorData(
                                title = result.title,
                                message = message
                            )
                        )
                    }
                }
                else -> {
                    // Handle other results if necessary
                }
            }
            // This runs after every branch, so loading is also cleared after success and after any
            // unhandled result type.
            _uiState.update { it.copy(isContinueLoading = false) }
        }
    }

    fun resetState() {
        // Only the error is cleared, and the password and its flags stay as they were.
        _uiState.update { it.copy(errorMessage = null) }
    }
}
