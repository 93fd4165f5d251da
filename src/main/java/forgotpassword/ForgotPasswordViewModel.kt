/*
 * Drives the password-recovery screen by seeding state from route arguments or stored sign-up
 * values and taking edits through setters. On submit it checks the phone number, then sends a
 * single navigate-up action. State is exposed as a StateFlow and navigation as a flow over a
 * channel, so the UI must collect eventFlow for the success path to finish.
 */
package forgotpassword

import api.ApiService
import app.nav.NavAction
import app.signup.SignUpFormStore
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.auth.navigation.ForgotPassword
import com.selvario.models.ErrorData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(
    private val repository: ApiService,
    savedStateHandle: SavedStateHandle?,
) : ViewModel() {
    // Route arguments win; otherwise fall back to the values kept from sign-up, if any.
    private val email: String? = savedStateHandle?.let {
        it.toRoute<ForgotPassword>()
    }?.email ?: SignUpFormStore.email.takeIf { it.isNotEmpty() }
    private val phoneNumber: String? = savedStateHandle?.let {
        it.toRoute<ForgotPassword>()
    }?.phoneNumber ?: SignUpFormStore.phoneNumber.takeIf { it.isNotEmpty() }

    /**
     * Default capacity is rendezvous, so each send waits until a collector of eventFlow takes the
     * action.
     */
    private val events = Channel<NavAction>()
    val eventFlow = events.receiveAsFlow()

    private val uiState =
        MutableStateFlow(
            ForgotPasswordUiState(
                email = email ?: "",
                phoneNumber = phoneNumber ?: "",
                isContinueEnabled = !phoneNumber.isNullOrEmpty()
            )
        )

    val uiStateFlow = uiState.asStateFlow()


    fun setPhoneNumber(value: String) =
        uiState.update {
            it.copy(
                phoneNumber = value,
                isContinueEnabled = value.isNotEmpty())
        }

    fun setEmail(value: String) =
        uiState.update {
            it.copy(email = value,
                isContinueEnabled = it.phoneNumber.isNotEmpty())
        }


    fun submit() {
        viewModelScope.launch {
            uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // A failed check has already cleared isLoading and set the error, so the coroutine
            // just stops.
            if (!validatePhone()) return@launch
            emitSuccessEvent()
        }
    }

    private fun validatePhone(): Boolean {
        val phoneNumber = uiStateFlow.value.phoneNumber.trim()

        // Only exactly ten characters after trimming pass, e.g. " 12345 " trims to five and fails;
        // characters are not checked to be digits.
        if (phoneNumber.isEmpty() || phoneNumber.length != 10) {
            uiState.update { s ->
                s.copy(
                    isLoading = false,
                    errorMessage = ErrorData(
                        "Invalid input",
                        "Please enter valid phone number"
                    )
                )
            }
            return false
        }

        return try {
            true
        } catch (e: Exception) {
            uiState.update { s ->
                s.copy(
                    isLoading = false,
                    errorMessage = ErrorData(
                        "Error",
                        "Something went wrong. Please try again."
                    )
                )
            }
            false
        }
    }


    fun emitSuccessEvent() {
        viewModelScope.launch {
            // Suspends until the UI receives the action, so isLoading stays true until then.
            events.send(NavAction.NavigateUp)
            uiState.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Drops only the error; loading and input fields are kept.
     */
    fun clearError() =
        uiState.update { it.copy(errorMessage = null) }
}
