/*
 * Sends the complete or uncomplete request for contentId from a coroutine and settles the COMPLETE
 * action through updateDownloadItems.
 */
package app.bookmarks

import app.result.ApiResult

/**
 * On SuccessResult, COMPLETE becomes clickable, stops loading and is active exactly when
 * isCompleted was false; for example, false sends complete and marks it active. On ErrorResult,
 * isActive stays as it was.
 */
internal suspend fun VideoViewerViewModel.toggleCompletion(contentId: String, isCompleted: Boolean) {
    // Content not yet completed is marked complete, and completed content is marked not complete.
    val completedResult = if (isCompleted != true) {
        apiClient.fetchCompleteLesson(contentId)
    } else {
        apiClient.fetchUncompleteLesson(contentId)
    }
    // On an empty result, COMPLETE stays active only when not completed. Errors just stop loading,
    // and success changes nothing.
    when (completedResult) {
        is ApiResult.SuccessResult -> updateDownloadItems(
            type = VideoActionType.COMPLETE,
        ) { state ->
            state.copy(
                isClickable = true,
                isLoading = false,
                isActive = isCompleted != true
            )
        }

        is ApiResult.ErrorResult -> updateDownloadItems(
            type = VideoActionType.COMPLETE,
        ) { state ->
            state.copy(
                isClickable = true,
                isLoading = false
            )
        }

        else -> {}
    }
}
