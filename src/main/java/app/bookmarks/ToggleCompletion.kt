/*
 * Sends one complete or uncomplete request for videoId through the view model's apiClient and
 * rewrites the COMPLETE entry of _uiState.actions from the result. invoke is an operator, so an
 * instance is called like a function.
 */
package app.bookmarks

import app.result.ApiResult
import kotlinx.coroutines.flow.update

/**
 * Settles the COMPLETE action after a request chosen by isCompleted: uncomplete when true,
 * complete otherwise.
 */
internal class ToggleCompletion(
    private val isCompleted: Boolean,
    private val viewModel: VideoViewerViewModel,
    private val videoId: String,
) {
    /**
     * Must run in a coroutine. The current button state is never read, so isCompleted alone picks
     * both the request and the new flag. For example, true sends uncomplete and, on success, sets
     * isActive false.
     */
    suspend operator fun invoke() {
        val response = if (isCompleted) {
            viewModel.apiClient.fetchUncompleteLesson(videoId)
        } else viewModel.apiClient.fetchCompleteLesson(videoId)

        // On SuccessResult, COMPLETE becomes inactive if isCompleted was true and active otherwise.
        if (response is ApiResult.SuccessResult) {
            viewModel._uiState.update { state ->
                state.copy(
                    actions = state.actions.map {
                        if (it.type == VideoActionType.COMPLETE) it.copy(
                            isActive = !isCompleted,
                            isClickable = true,
                            isLoading = false
                        ) else it
                    }
                )
            }
        } else if (response is ApiResult.ErrorResult) {
            // On ErrorResult, active is kept and only loading and clickability change. Any other
            // result leaves state untouched.
            viewModel._uiState.update { state ->
                state.copy(
                    actions = state.actions.map {
                        if (it.type == VideoActionType.COMPLETE) it.copy(
                            isClickable = true,
                            isLoading = false
                        ) else it
                    }
                )
            }
        }
    }
}
