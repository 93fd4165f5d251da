package app.bookmarks

import app.result.ApiResult

internal suspend fun VideoViewerViewModel.completeDownload(contentId: String, isExpired: Boolean) {
    // Non-expired content uses cached data, and expired content is fetched fresh.
    val completedResult = if (isExpired != true) {
        apiClient.fetchCompleteLesson(contentId)
    } else {
        apiClient.fetchUncompleteLesson(contentId)
    }
    // On an empty result, COMPLETE stays active only when not expired. Errors just stop loading,
    // and success changes nothing.
    when (completedResult) {
        is ApiResult.EmptyResult -> updateDownloadItems(
            type = VideoActionType.COMPLETE,
        ) { state ->
            state.copy(
                isClickable = true,
                isLoading = false,
                isActive = isExpired != true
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
