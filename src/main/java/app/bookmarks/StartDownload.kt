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
 * Queues one video for download and routes the download callbacks to the download store, the
 * progress emitter and the DOWNLOAD action in screen state.
 */
internal class StartDownload(
    private val quality: VideoQuality,
    private val info: VideoInfo?,
    private val repository: ChapterRepository,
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
            url = quality.url,
            resolution = quality.resolution,
            title = info?.title ?: repository.defaultTitle(),
            description = info?.description,
            thumbnail = info?.thumbnail,
            duration = info?.duration?.toLong() ?: 0L,
            instructor = info?.instructor,
            contentId = info?.contentId,
            contentName = info?.contentName,
            channelId = info?.channelId,
            channelName = info?.channelName,
            chips = info?.chips,
            type = info?.type,
            status = "QUEUED",
            timestamp = Clock.now(),
            isPaid = info?.free != true,
            hasWatermark = info?.watermark ?: true,
            chapters = info?.chapters
        )

        repository.downloadStore.saveMeta(meta)

        // The thumbnail fetch runs in its own coroutine on the provider dispatcher, so the
        // download does not wait for it. It is skipped when the thumbnail is null or blank.
        if (!info?.thumbnail.isNullOrBlank()) {
            scope.launch(DispatcherProvider.dispatcher) {
                repository.thumbnails.startSuspend(info, videoId)
            }
        }

        // Marked DOWNLOADING before the task is created, so the store already reads downloading
        // when the first callback runs.
        repository.downloadStore.saveProgress(videoId, DownloadStatus.DOWNLOADING)

        val downloadTask = DesktopDownloads.unsupportedDownload(
            url = quality.url,
            fileName = fileName,
            title = info?.title ?: "Video",
            videoId = videoId,
            chapterId = chapterId,
            downloadName = info?.title ?: "Downloading video",
            onComplete = { success -> onComplete(repository, videoId, success) },
            onFailure = { error -> onFailure(repository, videoId, error) },
            onProgress = { progress -> onProgress(repository, videoId, progress) }
        )

        repository.track(downloadTask)
        repository.releaseDownload(videoId)
    }

    private fun onComplete(repository: ChapterRepository, videoId: String, success: Boolean) {
        repository.setStatus(DownloadStatus.COMPLETED)
        repository.downloadManager.emit(DownloadInfo(videoId, 100f, DownloadStatus.COMPLETED))

        repository.state.update { state ->
            state.copy(
                actions = state.actions.map {
                    if (it.type == VideoActionType.DOWNLOAD) {
                        it.copy(
                            active = true,
                            clickable = true,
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
    private fun onFailure(repository: ChapterRepository, videoId: String, error: String) {
        repository.downloadManager.emit(DownloadInfo(videoId, 0f, DownloadStatus.FAILED))
        repository.resetDownloadState()
    }

    /**
     * The emitter gets the raw float, while the action gets a truncated int: 42.9 becomes
     * Downloading(42).
     */
    private fun onProgress(repository: ChapterRepository, videoId: String, progress: Float) {
        repository.downloadManager.emit(DownloadInfo(videoId, progress, DownloadStatus.DOWNLOADING))

        repository.state.update { state ->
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
