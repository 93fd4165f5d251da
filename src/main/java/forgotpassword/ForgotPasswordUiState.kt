/*
 * Holds the immutable state of the password-recovery screen: loading flag, error, contact fields
 * and continue-button flag.
 */
package forgotpassword

import com.selvario.models.ErrorData

data class ForgotPasswordUiState(
    val isLoading: Boolean = false,
    val errorMessage: ErrorData? = null,
    val email: String = "",
    val phoneNumber: String = "",
    val isContinueEnabled: Boolean = false,
)
