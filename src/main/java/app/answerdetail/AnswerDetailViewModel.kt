/*
 * Reads the attempt id and order from the navigation route, fetches that answer's detail once on
 * creation, and publishes progress through a single read-only state flow. Each load first sets
 * loading and clears any earlier error, then records either the data or an error built with
 * fallback title and message. resetState clears only the error, so it can be dismissed without
 * refetching.
 */
package app.answerdetail

import app.network3.TestApiClient
import app.result.ApiResult
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.home.navigation.AnswerDetail
import com.selvario.models.ErrorData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AnswerDetailViewModel(
    private val repository: TestApiClient,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val answerDetail: AnswerDetail = savedStateHandle.toRoute<AnswerDetail>()

    val answerId: String = answerDetail.attemptId
    val number: Int = answerDetail.order

    /**
     * Starts with isLoading true, so the first emission already shows loading before the coroutine
     * launched from init runs.
     */
    private val mutableState = MutableStateFlow(AnswerDetailUiState(isLoading = true))
    val state: StateFlow<AnswerDetailUiState> = mutableState.asStateFlow()

    init {
        loadAnswerDetail()
    }

    fun loadAnswerDetail() {
        viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = repository.fetchAnswerDetail(answerId, number)) {
                is ApiResult.SuccessResult -> {
                    mutableState.update {
                        it.copy(isLoading = false, data = result.data)
                    }
                }

                is ApiResult.ErrorResult -> {
                    // A null title or message falls back to fixed text, and any previously loaded
                    // data is kept.
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load question",
                            ),
                        )
                    }
                }

                else -> {
                    // Any other result only stops loading; the error stays null because it was
                    // cleared when this load began.
                    mutableState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    fun resetState() {
        mutableState.update { it.copy(errorMessage = null) }
    }
}
