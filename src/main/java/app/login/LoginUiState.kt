/*
 * Immutable snapshot of login screen state: progress, result or error, entered credentials, and
 * whether login is allowed.
 */
package app.login

import com.selvario.models.ErrorData
import com.selvario.models.LoginResponseWrapper

/**
 * Defaults describe an idle empty form: not loading, no response or error, button disabled.
 */
data class LoginUiState(
    val isLoading: Boolean = false,
    val loginResponse: LoginResponseWrapper? = null,
    val errorMessage: ErrorData? = null,
    val phoneNumber: String = "",
    val email: String = "",
    val password: String = "",
    val isLoginButtonEnabled: Boolean = false
)
