/*
 * Immutable state for the eSewa login form, with its chosen tab, input fields and errors.
 */
package app.esewa.login

import com.selvario.models.ErrorData

data class EsewaLoginUiState(
    val isLoading: Boolean = false,
    val loginTab: LoginTab = LoginTab.MOBILE,
    val esewaId: String = "",
    val password: String = "",
    val rememberMe: Boolean = false,
    val fieldError: String? = null,
    val errorMessage: ErrorData? = null
)
