/*
 * Queues a video download, records its metadata, starts the transfer and feeds its callbacks back
 * into the view model. runTask saves the metadata as QUEUED, launches a thumbnail save when a
 * thumbnail exists, marks the download DOWNLOADING and then hands the URL to DesktopDownloads. The
 * value that call returns is kept as the view model's cancelDownloadAction. The private extensions
 * below are the success, error and progress callbacks. They write to _downloadItem and rewrite the
 * DOWNLOAD action in _uiState through updateDownloadActions.
 */
package app.bookmarks

import app.data2.DesktopDownloads
import app.di7.DispatcherProvider
import app.video.VideoQuality
import app.storage.Clock
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.VideoInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DownloadTask(
    private val quality: VideoQuality,
    private val videoInfo: VideoInfo?,
    private val viewModel: VideoViewerViewModel,
    private val downloadId: String,
    private val parentId: String,
    private val folderId: String,
    private val sourceId: String,
) {
    /**
     * Being an extension on CoroutineScope lets the thumbnail job start as a child of the caller's
     * scope, so runTask does not wait for it.
     */
    suspend fun CoroutineScope.runTask() {
        val downloadUrl = quality.url
        val resolution = quality.resolution
        // Missing fields fall back to defaults: the title comes from the view model, duration
        // becomes 0 and wm becomes true. isPaid is true unless free is exactly true, so a null
        // videoInfo or a null free both give isPaid = true.
        val meta =
            DownloadedVideoMeta(
                videoId = downloadId,
                downloadedUrl = downloadUrl,
                quality = resolution,
                title = videoInfo?.title ?: viewModel.title,
                description = videoInfo?.desc,
                thumbnailUrl = videoInfo?.thumb,
                duration = videoInfo?.dur?.toLong() ?: 0L,
                instructorName = videoInfo?.inst,
                courseId = videoInfo?.cId,
                courseName = videoInfo?.cName,
                chapterId = videoInfo?.chId,
                chapterName = videoInfo?.chName,
                chips = videoInfo?.chips,
                itemType = videoInfo?.type,
                status = "QUEUED",
                downloadedAtMs = Clock.currentTimeMillis(),
                isPaid = videoInfo?.free != true,
                wm = videoInfo?.wm ?: true,
                chapters = videoInfo?.chapters,
            )
        viewModel.downloadStore.saveMeta(meta)

        // A null or blank thumbnail skips the save entirely.
        videoInfo?.thumb?.takeIf { it.isNotBlank() }?.let {
            launch(DispatcherProvider.getDispatcher()) {
                val handler = ThumbnailSaveTask(viewModel, videoInfo, downloadId)
                with(handler) { runCoroutine() }
            }
        }

        viewModel.downloadStore.saveProgress(downloadId, DownloadStatus.DOWNLOADING)
        viewModel.cancelDownloadAction =
            DesktopDownloads.unsupportedDownload(
                url = downloadUrl,
                outputPath = sourceId,
                username = videoInfo?.title ?: "Video",
                password = downloadId,
                token = parentId,
                someFlags = videoInfo?.title ?: "Downloading video",
                onSuccess = { viewModel.markCompleted(downloadId, it) },
                onError = { viewModel.markFailed(downloadId, it) },
                onProgress = { viewModel.updateProgress(downloadId, it) },
            )
        viewModel.observeDownload(downloadId)
    }
}

// The download is marked completed whatever the reported flag says.
private fun VideoViewerViewModel.markCompleted(
    downloadId: String,
    success: Boolean,
) {
    effectiveDownloadStatus = DownloadStatus.COMPLETED
    _downloadItem.value = DownloadInfo(downloadId, 100f, DownloadStatus.COMPLETED)
    updateDownloadActions(VideoActionType.DOWNLOAD) { action ->
        action.copy(isActive = true, isClickable = true, downloadStatus = DownloadState.Downloaded)
    }
}

private fun VideoViewerViewModel.markFailed(
    downloadId: String,
    reason: String,
) {
    // Progress drops back to 0 and the download action returns to its reset state.
    _downloadItem.value = DownloadInfo(downloadId, 0f, DownloadStatus.FAILED)
    resetDownloadAction()
}

private fun VideoViewerViewModel.updateProgress(
    downloadId: String,
    progress: Float,
) {
    // _downloadItem keeps the exact float, while the action gets the truncated integer, so 42.9
    // shows as 42.
    _downloadItem.value = DownloadInfo(downloadId, progress, DownloadStatus.DOWNLOADING)
    updateDownloadActions(VideoActionType.DOWNLOAD) { action ->
        action.copy(downloadStatus = DownloadState.Downloading(progress.toInt()))
    }
}

internal inline fun VideoViewerViewModel.updateDownloadActions(
    type: VideoActionType,
    transform: (VideoActionState) -> VideoActionState,
) {
    // update retries on concurrent writes, so transform may run more than once and should have no
    // side effects.
    _uiState.update { current ->
        current.copy(actions = current.actions.map { action -> if (action.type == type) transform(action) else action })
    }
}
