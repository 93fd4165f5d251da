package app.bookmarks

import app.result.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class DownloadCompletionTask(
    private val viewModel: VideoViewerViewModel,
    private val useCache: Boolean,
    private val downloadId: String,
) {
    suspend fun CoroutineScope.runCoroutine() {
        // When useCache is true the info is fetched, otherwise the stream. Both are keyed by
        // downloadId.
        val result =
            if (useCache) {
                viewModel.apiClient.fetchUncompleteLesson(downloadId)
            } else {
                viewModel.apiClient.fetchCompleteLesson(downloadId)
            }
        // Only empty and error results touch COMPLETE, and any other result leaves it unchanged.
        // An empty result activates it only when useCache is false.
        when (result) {
            is ApiResult.EmptyResult -> viewModel.updateDownloadActions(VideoActionType.COMPLETE) { action ->
                action.copy(
                    isActive = !useCache,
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
