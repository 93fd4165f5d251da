package app.bookmarks

import app.data2.DesktopDownloads
import app.di7.DispatcherProvider
import app.video.VideoQuality
import com.selvario.common.models.Clock
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.VideoInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Queues one download: stores its metadata, starts the thumbnail fetch, then hands the URL to the
 * desktop downloader.
 */
internal class DownloadTask(
    private val quality: VideoQuality,
    private val videoInfo: VideoInfo?,
    private val repository: DownloadRepository,
    private val downloadId: String,
    private val parentId: String,
    private val folderId: String,
    private val sourceId: String,
) {
    suspend fun CoroutineScope.runTask() {
        val downloadUrl = quality.url
        val resolution = quality.resolution
        // With no videoInfo, duration is 0 and watermark is true. Paid is true unless free is
        // exactly true, so a missing flag counts as paid.
        val meta =
            DownloadedVideoMeta(
                id = downloadId,
                videoId = parentId,
                folderId = folderId,
                resolutionUrl = downloadUrl,
                resolutionString = resolution,
                title = videoInfo?.title ?: repository.fallbackTitle(),
                description = videoInfo?.description,
                thumbnail = videoInfo?.thumbnail,
                duration = videoInfo?.duration?.toLong() ?: 0L,
                instructor = videoInfo?.instructor,
                contentId = videoInfo?.contentId,
                contentName = videoInfo?.contentName,
                channelId = videoInfo?.channelId,
                channelName = videoInfo?.channelName,
                chips = videoInfo?.chips,
                type = videoInfo?.type,
                sectionType = "QUEUED",
                createdAt = Clock.now(),
                paid = videoInfo?.free != true,
                watermark = videoInfo?.watermark ?: true,
                chapters = videoInfo?.chapters,
            )
        // Metadata is stored before any status or thumbnail file is written for this downloadId.
        repository.store.saveMeta(meta)

        // A missing or blank thumbnail skips the fetch. The fetch runs as a child coroutine, so
        // runTask continues without waiting, but the enclosing scope does not finish until the
        // fetch does.
        videoInfo?.thumbnail?.takeIf { it.isNotBlank() }?.let {
            launch(DispatcherProvider.dispatcher) {
                val handler = DownloadErrorHandler(repository, videoInfo, downloadId)
                with(handler) { runCoroutine() }
            }
        }

        // Set to DOWNLOADING before registration. Later progress, completion and failure arrive
        // only through the callbacks below.
        repository.store.saveProgress(downloadId, DownloadStatus.DOWNLOADING)
        repository.registerDownload(
            DesktopDownloads.unsupportedDownload(
                downloadUrl = downloadUrl,
                videoId = sourceId,
                title = videoInfo?.title ?: "Video",
                downloadId = downloadId,
                parentId = parentId,
                description = videoInfo?.title ?: "Downloading video",
                markCompleted = { repository.markCompleted(downloadId, it) },
                markFailed = { repository.markFailed(downloadId, it) },
                updateProgress = { repository.updateProgress(downloadId, it) },
            ),
        )
        repository.trackDownload(downloadId)
    }
}

// The download is marked completed whatever the reported flag says.
private fun DownloadRepository.markCompleted(
    downloadId: String,
    success: Boolean,
) {
    setStatus(DownloadStatus.COMPLETED)
    // Progress is forced to 100 whatever the last reported value was.
    progressFlow.value = DownloadInfo(downloadId, 100f, DownloadStatus.COMPLETED)
    updateDownloadActions(VideoActionType.DOWNLOAD) { action ->
        action.copy(active = true, clickable = true, downloadStatus = DownloadState.Downloaded)
    }
}

private fun DownloadRepository.markFailed(
    downloadId: String,
    reason: String,
) {
    progressFlow.value = DownloadInfo(downloadId, 0f, DownloadStatus.FAILED)
    cleanup()
}

private fun DownloadRepository.updateProgress(
    downloadId: String,
    progress: Float,
) {
    // The action keeps only the integer part of the progress: 42.9 becomes Downloading(42).
    progressFlow.value = DownloadInfo(downloadId, progress, DownloadStatus.DOWNLOADING)
    updateDownloadActions(VideoActionType.DOWNLOAD) { action ->
        action.copy(downloadStatus = DownloadState.Downloading(progress.toInt()))
    }
}

/**
 * Only actions of the given type are rewritten. update retries on concurrent changes, so transform
 * may run more than once.
 */
internal inline fun DownloadRepository.updateDownloadActions(
    type: VideoActionType,
    transform: (VideoActionState) -> VideoActionState,
) {
    state.update { current ->
        current.copy(actions = current.actions.map { action -> if (action.type == type) transform(action) else action })
    }
}
