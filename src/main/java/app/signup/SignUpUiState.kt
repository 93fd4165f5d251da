package app.signup

import com.selvario.models.ErrorData

/**
 * Unlike SignUpFormStore, it also holds the loading, error and sign-up button state.
 */
data class SignUpUiState(
    val isLoading: Boolean = false,
    val errorMessage: ErrorData?= null,

    val fullName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val isSignUpButtonEnabled: Boolean = false
)
