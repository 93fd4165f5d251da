/*
 * Loads one policy page on construction. The navigation route's type picks a title and slug, and
 * loadPolicy fetches that slug through the API client on viewModelScope. Each result is folded
 * into a private MutableStateFlow that the screen reads as uiState, and reset clears a reported
 * error.
 */
package policies

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.network3.StudentApiClient
import app.result.ApiResult
import com.selvario.home.navigation.Policies
import com.selvario.models.ErrorData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PoliciesViewModel(
    private val repository: StudentApiClient,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Route arguments are decoded once, at construction, before the init block runs.
     */
    private val policies = savedStateHandle.toRoute<Policies>()
    private val policyType = policies.type
    /**
     * Declared above init, so it already exists when init launches loadPolicy.
     */
    private val state = MutableStateFlow(PoliciesUiState())
    val uiState: StateFlow<PoliciesUiState> = state.asStateFlow()

    init {
        // The route's type code selects which policy page is loaded
        when (policyType) {
            1 -> loadPolicy("Privacy Policy", "privacyandpolicy")
            2 -> loadPolicy("Terms & Conditions", "termandcondition")
            3 -> loadPolicy("Contact Us", "contactus")
        }
    }

    private fun loadPolicy(
        title: String,
        slug: String,
    ) {
        viewModelScope.launch {
            // Title and loading flag are set together before the request starts.
            state.update { it.copy(title = title, isLoading = true) }
            when (val response = repository.fetchTerms(slug)) {
                is ApiResult.SuccessResult -> {
                    // A null payload becomes a null termsResponse.
                    state.update {
                        it.copy(
                            isLoading = false,
                            termsResponse = response.data?.data,
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    // termsResponse is left as is; a null errorMessage falls back to the default
                    // text.
                    state.update {
                        it.copy(
                            errorMessage =
                                ErrorData(
                                    "Error",
                                    response.errorMessage ?: "Failed to load content",
                                ),
                            isLoading = false,
                        )
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Clears only errorMessage; title and terms stay, and no fetch is retried.
     */
    fun reset() {
        state.update { it.copy(errorMessage = null) }
    }
}
