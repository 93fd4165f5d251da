/*
 * Runs one completion request for itemId and settles the view model's COMPLETE action through
 * updateDownloadActions. runCoroutine extends CoroutineScope, so it is called from within a scope.
 */
package app.bookmarks

import app.result.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class CompletionToggleTask(
    private val viewModel: VideoViewerViewModel,
    private val isCompleted: Boolean,
    private val itemId: String,
) {
    /**
     * On SuccessResult, COMPLETE turns active exactly when isCompleted was false, and it becomes
     * clickable with loading off. On ErrorResult, isActive is kept and only loading and
     * clickability change.
     */
    suspend fun CoroutineScope.runCoroutine() {
        // When isCompleted is true the lesson is marked not complete, otherwise complete. Both are
        // keyed by itemId.
        val result =
            if (isCompleted) {
                viewModel.apiClient.fetchUncompleteLesson(itemId)
            } else {
                viewModel.apiClient.fetchCompleteLesson(itemId)
            }
        // Only empty and error results touch COMPLETE, and any other result leaves it unchanged.
        // An empty result activates it only when isCompleted is false.
        when (result) {
            is ApiResult.SuccessResult -> viewModel.updateDownloadActions(VideoActionType.COMPLETE) { action ->
                action.copy(
                    isActive = !isCompleted,
                    isClickable = true,
                    isLoading = false,
                )
            }
            is ApiResult.ErrorResult -> viewModel.updateDownloadActions(VideoActionType.COMPLETE) { action ->
                action.copy(
                    isClickable = true,
                    isLoading = false,
                )
            }
            else -> {}
        }
    }
}
