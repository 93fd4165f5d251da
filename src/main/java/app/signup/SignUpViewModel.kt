/*
 * Runs a sign-up form. Three setters store the raw name, phone and email in one state flow and
 * work out whether the sign-up button is enabled. Submit checks the trimmed values and then makes
 * a network sign-up call. Validation and the call share that state, setting and clearing isLoading
 * and errorMessage. A navigation action is sent through a channel once the server accepts the
 * request.
 */
package app.signup

import api.ApiService
import app.analytics.facade.AnalyticsFacade
import app.auth.UserSessionManager
import app.auth.NetworkModule
import app.nav.NavAction
import app.result.ApiResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.ErrorData
import com.selvario.models.LoginMethod
import com.selvario.models.SignUpInitialRequest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

class SignUpViewModel(
    private val repository: ApiService,
    private val sessionManager: UserSessionManager,
) : ViewModel() {

    /**
     * Rendezvous channel: send suspends until a collector of events takes the action, and
     * receiveAsFlow hands each action to one collector rather than replaying it.
     */
    private val eventChannel = Channel<NavAction>()
    val events: Flow<NavAction> = eventChannel.receiveAsFlow()

    private val mutableState: MutableStateFlow<SignUpUiState> = MutableStateFlow(SignUpUiState())
    val state: StateFlow<SignUpUiState> = mutableState.asStateFlow()

    /**
     * The button is enabled when all three raw fields are non-empty. Values are not trimmed here,
     * so a name of three spaces enables the button and validateName rejects it later. setPhone and
     * setEmail repeat the same rule with their own new value.
     */
    fun setName(value: String) {
        mutableState.update {
            val pName = value
            val pPhone = it.phoneNumber
            val pEmail = it.email
            it.copy(
                fullName = pName, isSignUpButtonEnabled = pName.isNotEmpty()
                        && pEmail.isNotEmpty() && pPhone.isNotEmpty()
            )
        }
    }

    fun setPhone(value: String) {
        mutableState.update {
            val pPhone = value
            val pName = it.fullName
            val pEmail = it.email
            it.copy(
                phoneNumber = pPhone, isSignUpButtonEnabled = pPhone.isNotEmpty()
                        && pEmail.isNotEmpty() && pName.isNotEmpty()
            )
        }
    }

    fun setEmail(value: String) {
        mutableState.update {
            val pEmail = value
            val pName = it.fullName
            val pPhone = it.phoneNumber
            it.copy(
                email = pEmail, isSignUpButtonEnabled = pEmail.isNotEmpty()
                        && pPhone.isNotEmpty() && pName.isNotEmpty()
            )
        }
    }

    fun submit() {
        viewModelScope.launch {
           // Built from trimmed state values with a fixed dial code. This request is used only for
           // the attempt event; signUp builds its own request after validation.
           val userCredentials = SignUpInitialRequest(
                dialCode = "+977",
                mobile = state.value.phoneNumber.trim(),
                name = state.value.fullName.trim(),
                email = state.value.email.trim()
            )
            // Name, mobile and email are set to null in a copy before encoding. The logged JSON
            // keeps the remaining request fields, such as the dial code, but not the user's
            // entries.
            AnalyticsFacade.logEvent(
                name = AnalyticsEvent.REGISTER_ATTEMPT,
                type = LoginMethod.PHONE_PASSWORD,
                customData = NetworkModule.jsonFormat.encodeToString(userCredentials.copy(mobile = null, name = null, email = null)),
                screen = AppScreen.REGISTER
            )
            // Loading is switched on and any earlier error is cleared before validation. Each
            // validator that fails switches loading back off and sets its own error, so the first
            // failing check decides the message.
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }

            // Checks run in the order name, email, phone and stop at the first failure, so signUp
            // is not called.
            if (!validateName()) return@launch
            if (!validateEmail()) return@launch
            if (!validatePhone()) return@launch

            signUp()
        }
    }

    private fun validateName(): Boolean {
        val value = state.value.fullName.trim()

        if (value.isEmpty()) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Invalid input", message = "Please enter your full name"
                    )
                )
            }
            return false
        }

        // Length counts characters after trimming: "Al" has 2 and fails, while "Ali" goes on to
        // the regex.
        if (value.length < 3) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Invalid input", message = "Name must be at least 3 characters"
                    )
                )
            }
            return false
        }

        // Allows letters from any script plus spaces. "Anna Maria" passes; "Anna-Marie" fails on
        // the hyphen and "R2" fails on the digit.
        val nameRegex = Regex("^[\\p{L} ]+$")
        if (!nameRegex.matches(value)) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Invalid input", message = "Name can only contain letters and spaces"
                    )
                )
            }
            return false
        }

        return true
    }

    private fun validateEmail(): Boolean {
        val value = state.value.email.trim()

        if (value.isEmpty()) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Invalid input", message = "Please enter your email"
                    )
                )
            }
            return false
        }

        val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
        if (!emailRegex.matches(value)) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Invalid input", message = "Please enter a valid email address"
                    )
                )
            }
            return false
        }

        return true
    }

    private fun validatePhone(): Boolean {
        val phone = state.value.phoneNumber.trim()
        // Only the trimmed length is tested, and it must be exactly 10. " 9812345678 " trims to 10
        // characters and passes; 9 or 11 characters fail.
        if (phone.isEmpty() || phone.length != 10) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Invalid input", message = "Please enter valid phone number"
                    )
                )
            }
            return false
        }
        try {
            return true
        } catch (e: Exception) {
            mutableState.update {
                it.copy(
                    isLoading = false, errorMessage = ErrorData(
                        title = "Error", message = "Something went wrong. Please try again."
                    )
                )
            }
            return false
        }
    }

    /**
     * Reached only after all three validators pass, so isLoading is still true on entry; both
     * result branches set it back to false.
     */
    private suspend fun signUp() {
        val signUpRequest = SignUpInitialRequest(
                dialCode = "+977",
                mobile = state.value.phoneNumber.trim(),
                name = state.value.fullName.trim(),
                email = state.value.email.trim()
            )
        when (val result = repository.initiateSignUp(signUpRequest)) {
            is ApiResult.SuccessResult -> {
                AnalyticsFacade.logEvent(
                    name = AnalyticsEvent.REGISTER_SUCCESS,
                    type = LoginMethod.PHONE_PASSWORD,
                    customData = NetworkModule.jsonFormat.encodeToString(signUpRequest.copy(mobile = null, name = null, email = null)),
                    screen = AppScreen.REGISTER
                )
                // The trimmed values are handed to SignUpFormStore before the navigation event is
                // sent.
                SignUpFormStore.update(
                    fullName = state.value.fullName.trim(),
                    email = state.value.email.trim(),
                    phoneNumber = state.value.phoneNumber.trim()
                )
                mutableState.update {
                    it.copy(isLoading = false)
                }
                // Suspends until the UI collects the event, because the channel has no buffer.
                eventChannel.send(NavAction.NavigateUp)
            }

            is ApiResult.ErrorResult -> {
                // The server message is set on the request so the failure event's JSON carries it,
                // while the personal fields are still nulled in the logged copy.
                signUpRequest.errorMessage = result.errorMessage
                AnalyticsFacade.logEvent(
                    name = AnalyticsEvent.REGISTER_FAIL,
                    type = LoginMethod.PHONE_PASSWORD,
                    isSuccess = false,
                    customData = NetworkModule.jsonFormat.encodeToString(signUpRequest.copy(mobile = null, name = null, email = null)),
                    screen = AppScreen.REGISTER
                )
                // Uses a generic message when the result has no errorMessage; the title comes from
                // the result as it is.
                mutableState.update {
                    it.copy(isLoading = false, errorMessage = ErrorData(
                        title = result.title,
                        message = result.errorMessage ?: "Sign up failed. Please try again."
                    ))
                }
            }
        }
    }

    /**
     * Clears only the error; isLoading and the field values stay as they are.
     */
    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }
}
