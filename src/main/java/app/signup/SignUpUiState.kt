package app.signup

import com.selvario.models.ErrorData

/**
 * Unlike SignUpFormStore, the button flag is non-null, so a null stored flag must be mapped first.
 */
data class SignUpUiState(
    val isLoading: Boolean = false,
    val errorMessage: ErrorData?= null,

    val fullName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val isSignUpButtonEnabled: Boolean = false
)
