/*
 * Holds the profile editing screen's state as one immutable value: progress flags, whether saving
 * is allowed, success or error feedback, and the form fields, which start empty.
 */
package app.profile2

import com.selvario.models.ErrorData

data class EditProfileUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val isSaveEnabled: Boolean = false,
    val successMessage: String? = null,
    val errorMessage: ErrorData? = null,

    // Form Fields for the UI
    val name: String = "",
    val gender: String = "",
    val dob: String = "",
    val address: String = "",
    val city: String = "",
    val country: String = "",
    val email: String = "",
    val phone: String = "",
    val avatarUrl: String? = null
)
