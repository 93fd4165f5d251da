/*
 * Holds the create-password form state: two rule flags, continue enabled and loading flags, typed
 * password and optional error.
 */
package app.auth.password

import com.selvario.models.ErrorData

data class CreatePasswordUiState(
    val isValidCharacterLength: Boolean = false,
    val isValidSpecialCharacter: Boolean = false,
    val isContinueEnabled: Boolean = false,
    val isContinueLoading: Boolean = false,
    val userPassword: String = "",
    val errorMessage: ErrorData? = null,
)
