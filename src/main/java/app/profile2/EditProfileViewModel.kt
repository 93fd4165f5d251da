/*
 * Backs the edit-profile screen. One immutable EditProfileUiState sits in a MutableStateFlow, and
 * every change replaces it through a compare-and-set loop, so concurrent coroutines and UI calls
 * never lose each other's updates. The profile is fetched at construction and the text setters
 * edit the state locally. setAvatar uploads a picture on its own, and saveProfile validates a
 * snapshot and sends it to StudentApiClient. On a successful save, the name and avatar URL are
 * also written to KeyValueStore, and a single navigation event goes out on a rendezvous channel.
 */
package app.profile2

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.nav.NavAction
import app.network3.StudentApiClient
import app.result.ApiResult
import app.storage2.KeyValueStore
import com.selvario.models.ErrorData
import com.selvario.models.UpdateProfileRequest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class EditProfileViewModel(
    private val repository: StudentApiClient,
    private val preferences: KeyValueStore,
) : ViewModel() {
    /**
     * Loading starts as true so the first emitted state already shows loading before loadProfile
     * runs.
     */
    private val uiState = MutableStateFlow(EditProfileUiState(isLoading = true))
    /**
     * This is a read-only view; every change below goes through uiState.
     */
    val state = uiState.asStateFlow()

    /**
     * receiveAsFlow delivers each event to exactly one collector, so several collectors would
     * split the events between them.
     */
    private val eventChannel = Channel<NavAction>(Channel.RENDEZVOUS)
    val events = eventChannel.receiveAsFlow()

    /**
     * This is not part of the state flow, so changing it emits no new state and observers of state
     * are not notified.
     */
    var avatarImage: ImageBitmap? = null
        private set

    /**
     * Holds the bytes from the last setAvatar call.
     */
    private var avatarBytes: ByteArray? = null

    init {
        // loadProfile is private and called only here, so the profile is fetched once per
        // instance.
        loadProfile()
    }

    fun setAvatar(avatarImage: ImageBitmap?, avatarBytes: ByteArray?) {
        this.avatarImage = avatarImage
        this.avatarBytes = avatarBytes
        // Every call with non-null bytes starts a separate upload. Null bytes only replace the
        // stored image and bytes.
        avatarBytes?.let { uploadAvatar(it) }
    }

    private fun loadProfile() {
        viewModelScope.launch {
            // Each state change retries the compare-and-set until it succeeds.
            do {
                // This sets loading again so the flag is raised even if the state changed since
                // construction.
                val current = uiState.value
            } while (!uiState.compareAndSet(current, current.copy(isLoading = true)))

            // While this suspends, the setters can still change fields. A success result then
            // overwrites those edits with the server's values.
            when (val result = repository.fetchProfile()) {
                is ApiResult.SuccessResult -> {
                    // A success result without a user still fills every text field, using empty
                    // strings.
                    val user = result.data?.data?.user

                    // avatar wins over profileImage. For example, (null, "p.jpg") gives "p.jpg",
                    // and when both are null avatarUrl becomes null, replacing any earlier value.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isLoading = false,
                                isSaveEnabled = true,
                                name = user?.fullName.orEmpty(),
                                gender = user?.gender.orEmpty(),
                                dob = user?.dob.orEmpty(),
                                address = user?.address.orEmpty(),

                                city = user?.city.orEmpty(),
                                country = user?.country.orEmpty(),

                                email = user?.email.orEmpty(),
                                phone = joinPhone(user?.dialcode, user?.mobile),

                                avatarUrl = user?.avatar ?: user?.profileImage
                            )
                        )
                    )
                }

                is ApiResult.ErrorResult -> {
                    // Save stays enabled after a failed load, so the user can still submit the
                    // form's current values.
                    do {
                        // The text fields keep whatever they held before, so the form shows its
                        // initial or edited values.
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isLoading = false,
                                isSaveEnabled = true,
                                errorMessage = ErrorData(
                                    title = result.title ?: "Error",
                                    message = result.errorMessage ?: "Failed to load profile"
                                )
                            )
                        )
                    )
                }

                else -> {
                    // Results other tha SuccessResult and ErrorResult only end loading and leave
                    // the fields unchanged.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isLoading = false,
                                isSaveEnabled = true
                            )
                        )
                    )
                }
            }
        }
    }

    // Empty when [mobile] is blank; otherwise [mobile], prefixed by [dialCode] and a space when [dialCode] is set.
    private fun joinPhone(dialCode: String?, mobile: String?): String {
        // For example, ("+1", "555") gives "+1 555", (null, "555") gives "555", and ("+1", " ")
        // gives "".
        if (mobile.isNullOrBlank()) return ""
        // Neither part is trimmed, so ("+1", " 555") gives "+1  555".
        return if (!dialCode.isNullOrBlank()) "$dialCode $mobile" else mobile
    }


    /**
     * The setters do no validation; name length is checked only in saveProfile.
     */
    fun setName(value: String) {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(name = value)))
    }

    fun setGender(value: String) {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(gender = value)))
    }

    fun setDob(value: String) {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(dob = value)))
    }

    fun setAddress(value: String) {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(address = value)))
    }

    fun setCity(value: String) {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(city = value)))
    }

    fun setCountry(value: String) {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(country = value)))
    }

    /**
     * Each call launches its own coroutine, independent of saveProfile. The avatar is never part
     * of UpdateProfileRequest.
     */
    private fun uploadAvatar(bytes: ByteArray) {
        viewModelScope.launch {
            do {
                val current = uiState.value
            } while (!uiState.compareAndSet(current, current.copy(isUploadingAvatar = true)))

            // The bytes are sent exactly as setAvatar received them.
            when (val result = repository.uploadAvatar(bytes)) {
                is ApiResult.SuccessResult -> {
                    // When the response has no avatar URL, the previous avatarUrl is kept and
                    // nothing is stored under "image_uri".
                    val newAvatarUrl = result.data?.data?.avatar

                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isUploadingAvatar = false,
                                successMessage = "Profile picture updated",
                                avatarUrl = newAvatarUrl ?: current.avatarUrl
                            )
                        )
                    )

                    // The URL is written to preferences after the state update, so the UI shows
                    // the new avatar even if this write fails.
                    newAvatarUrl?.let { preferences.save("image_uri", it) }
                }
                is ApiResult.ErrorResult -> {
                    // avatarUrl keeps its previous value, while avatarImage still holds the
                    // picture passed to setAvatar.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isUploadingAvatar = false,
                                errorMessage = ErrorData(
                                    title = result.title ?: "Error",
                                    message = result.errorMessage ?: "Failed to upload avatar"
                                )
                            )
                        )
                    )
                }
                else -> {
                    // This clears the uploading flag on any other result so the upload indicator
                    // cannot stay on.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(current, current.copy(isUploadingAvatar = false)))
                }
            }
        }
    }

    fun saveProfile() {
        // The steps run in order: validate the snapshot, mark saving, send the request, then apply
        // the result.
        viewModelScope.launch {
            // The request is built from this snapshot, so edits made after this point are not part
            // of this save.
            val currentState = uiState.value

            // The trimmed name must have at least 2 characters, so " a " is rejected. Rejection
            // returns before isSaving is set, and no request is sent.
            if (currentState.name.orEmpty().trim().length < 2) {
                // Only errorMessage changes here, so isSaving stays false and any successMessage
                // is left as it was.
                do {
                    val current = uiState.value
                } while (!uiState.compareAndSet(
                        current,
                        current.copy(
                            errorMessage = ErrorData(
                                title = "Invalid input",
                                message = "Name must be at least 2 characters"
                            )
                        )
                    )
                )
                return@launch
            }

            // Clearing errorMessage here removes an earlier error, including a previous validation
            // error, while the save runs.
            do {
                val current = uiState.value
            } while (!uiState.compareAndSet(current, current.copy(isSaving = true, errorMessage = null)))

            // Blank fields are sent as null. Name, address, city and country are trimmed first,
            // while gender and dob are sent as entered.
            val request = UpdateProfileRequest(
                name = currentState.name?.trim()?.takeIf { it.isNotBlank() },
                gender = currentState.gender?.takeIf { it.isNotBlank() },
                dob = currentState.dob?.takeIf { it.isNotBlank() },
                address = currentState.address?.trim()?.takeIf { it.isNotBlank() },
                city = currentState.city?.trim()?.takeIf { it.isNotBlank() },
                country = currentState.country?.trim()?.takeIf { it.isNotBlank() }
            )

            // For example, name " Ana ", gender "" and city "  " are sent as name "Ana", gender
            // null and city null.
            when (val result = repository.updateProfile(request)) {
                is ApiResult.SuccessResult -> {
                    // The stored name changes only after the server accepts the update, and only
                    // when a name was sent.
                    request.name?.let { preferences.save("name", it) }
                    // The success state is published after the name is stored, and before the
                    // navigation event.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isSaving = false,
                                successMessage = "Profile updated successfully"
                            )
                        )
                    )
                    // With a rendezvous channel this send suspends until a collector takes the
                    // event. Navigation therefore follows the success state and never replays to a
                    // later collector.
                    eventChannel.send(NavAction.NavigateDown)
                }
                is ApiResult.ErrorResult -> {
                    // The fields stay as the user left them, so the same save can be tried again.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(
                            current,
                            current.copy(
                                isSaving = false,
                                errorMessage = ErrorData(
                                    title = result.title ?: "Error",
                                    message = result.errorMessage ?: "Failed to update profile"
                                )
                            )
                        )
                    )
                }
                else -> {
                    // Any other result only ends saving. There is no message and no navigation.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(current, current.copy(isSaving = false)))
                }
            }
        }
    }


    /**
     * Only errorMessage is reset; successMessage is untouched.
     */
    fun clearError() {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(errorMessage = null)))
    }

    /**
     * Only successMessage is reset; errorMessage is untouched.
     */
    fun clearMessage() {
        do {
            val current = uiState.value
        } while (!uiState.compareAndSet(current, current.copy(successMessage = null)))
    }
}
