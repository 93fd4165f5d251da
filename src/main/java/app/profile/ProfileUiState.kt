/*
 * Immutable snapshot of the profile screen's state, covering the sign-out spinner, a shown error,
 * and the progress and outcome of an account-deletion request.
 */
package app.profile

import com.selvario.models.ErrorData

data class ProfileUiState(
    val isLogoutButtonLoading: Boolean = false,
    val errorMessage: ErrorData? = null,
    /** Submitting account-deletion request. */
    val isSubmittingDeletion: Boolean = false,
    val deletionError: String? = null,
    val deletionRefCode: String? = null,
    val deletionAlreadyRequested: Boolean = false,
)
