/*
 * Holds splash screen state, starting in loading with no error.
 */
package app.esewa.login

import com.selvario.models.ErrorData

data class EsewaSplashUiState(
    val isLoading: Boolean = true,
    val errorMessage: ErrorData? = null
)
