package app.bookmarks

import app.data2.DesktopDownloads
import app.di7.DispatcherProvider
import app.video.VideoQuality
import app.storage.Clock2
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.VideoInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Queues one video for download and routes the download callbacks to the download store, the
 * progress emitter and the DOWNLOAD action in screen state.
 */
internal class StartDownload(
    private val quality: VideoQuality,
    private val info: VideoInfo?,
    private val repository: VideoViewerViewModel,
    private val videoId: String,
    private val chapterId: String,
    private val courseId: String,
    private val fileName: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Metadata is saved with status "QUEUED" before the task exists. With null info, duration
        // is 0, isPaid is true (only free == true clears it) and hasWatermark is true.
        val meta = DownloadedVideoMeta(
            videoId = videoId,
            chapterId = chapterId,
            courseId = courseId,
            downloadedUrl = quality.url,
            quality = quality.resolution,
            title = info?.title ?: repository.title,
            description = info?.desc,
            thumbnailUrl = info?.thumb,
            duration = info?.dur?.toLong() ?: 0L,
            instructorName = info?.inst,
            courseName = info?.cName,
            chapterName = info?.chName,
            chips = info?.chips,
            itemType = info?.type,
            status = "QUEUED",
            downloadedAtMs = Clock2.currentTimeMillis(),
            isPaid = info?.free != true,
            wm = info?.wm ?: true,
            chapters = info?.chapters
        )

        repository.downloadManager.saveMeta(meta)

        // The thumbnail fetch runs in its own coroutine on the provider dispatcher, so the
        // download does not wait for it. It is skipped when the thumbnail is null or blank.
        if (!info?.thumb.isNullOrBlank()) {
            scope.launch(DispatcherProvider.getDispatcher()) {
                saveVideoFile(repository.apiClient, repository.downloadManager, info, videoId)
            }
        }

        // Marked DOWNLOADING before the task is created, so the store already reads downloading
        // when the first callback runs.
        repository.downloadManager.saveProgress(videoId, DownloadStatus.DOWNLOADING)

        val downloadTask = DesktopDownloads.unsupportedDownload(
            url = quality.url,
            outputPath = fileName,
            username = info?.title ?: "Video",
            password = videoId,
            token = chapterId,
            someFlags = info?.title ?: "Downloading video",
            onSuccess = { success -> onComplete(repository, videoId, success) },
            onError = { error -> onFailure(repository, videoId, error) },
            onProgress = { progress -> onProgress(repository, videoId, progress) }
        )

        repository.cancelDownloadAction = downloadTask
        repository.observeDownload(videoId)
    }

    private fun onComplete(repository: VideoViewerViewModel, videoId: String, success: Boolean) {
        repository.effectiveDownloadStatus = DownloadStatus.COMPLETED
        repository._downloadItem.value = DownloadInfo(videoId, 100f, DownloadStatus.COMPLETED)

        repository._uiState.update { state ->
            state.copy(
                actions = state.actions.map {
                    if (it.type == VideoActionType.DOWNLOAD) {
                        it.copy(
                            isActive = true,
                            isClickable = true,
                            downloadStatus = DownloadState.Downloaded
                        )
                    } else it
                }
            )
        }
    }

    /**
     * Reports FAILED at 0% before the repository resets its download state.
     */
    private fun onFailure(repository: VideoViewerViewModel, videoId: String, error: String) {
        repository._downloadItem.value = DownloadInfo(videoId, 0f, DownloadStatus.FAILED)
        repository.resetDownloadAction()
    }

    /**
     * The emitter gets the raw float, while the action gets a truncated int: 42.9 becomes
     * Downloading(42).
     */
    private fun onProgress(repository: VideoViewerViewModel, videoId: String, progress: Float) {
        repository._downloadItem.value = DownloadInfo(videoId, progress, DownloadStatus.DOWNLOADING)

        repository._uiState.update { state ->
            state.copy(
                actions = state.actions.map {
                    if (it.type == VideoActionType.DOWNLOAD) {
                        it.copy(downloadStatus = DownloadState.Downloading(progress.toInt()))
                    } else it
                }
            )
        }
    }
}
