package app.bookmarks

import app.data2.DesktopDownloads
import app.di7.DispatcherProvider
import app.video.VideoQuality
import com.selvario.common.models.Clock2
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.VideoInfo
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Saves the metadata, marks it DOWNLOADING, then hands the URL to DesktopDownloads. Results come
 * back through callbacks that feed progressFlow and the DOWNLOAD action.
 */
internal suspend fun DownloadManager.startDownload(
    quality: VideoQuality,
    info: VideoInfo?,
    contentId: String,
    groupId: String,
    ownerId: String,
    referrer: String
) {
    // With no info, duration is 0 and the title comes from defaultTitle(). The purchase button
    // shows unless free is true, and the watermark stays on unless it is explicitly false.
    val meta = DownloadedVideoMeta(
        contentId = contentId,
        groupId = groupId,
        ownerId = ownerId,
        quality = quality.url,
        resolution = quality.resolution,
        title = info?.title ?: defaultTitle(),
        description = info?.description,
        thumbnail = info?.thumbnail,
        duration = info?.duration?.toLong() ?: 0L,
        professor = info?.instructor,
        courseName = info?.contentName,
        courseId = info?.contentId,
        courseType = info?.contentType,
        subjectId = info?.channelId,
        videoType = info?.type,
        downloadStatus = "QUEUED",
        downloadTime = Clock2.now(),
        showPurchaseButton = info?.free != true,
        showWatermark = info?.watermark ?: true,
        chapters = info?.chapters
    )

    // Saved with status QUEUED, then moved to DOWNLOADING by saveProgress below.
    store.saveMeta(meta)
    if(!info?.thumbnail.isNullOrBlank()){
        // Child of the caller's job, so it is cancelled with it. It is not awaited, so the
        // download starts without waiting for the thumbnail.
        CoroutineScope(coroutineContext).launch(DispatcherProvider.dispatcher) {
            VideoDownloadSaver(info, contentId)
        }
    }
    store.saveProgress(contentId, DownloadStatus.DOWNLOADING)

    val action = DesktopDownloads.unsupportedDownload(
        url = quality.url,
        fileName = info?.title ?: "Video",
        displayName = info?.title ?: "Downloading video",
        referrer = referrer,
        downloadId = contentId,
        groupId = groupId,
        onComplete = { _: Boolean ->
            setStatus(DownloadStatus.COMPLETED)
            progressFlow.tryEmit(
                DownloadInfo(contentId, 100f, DownloadStatus.COMPLETED)
            )
            updateDownloadItems(VideoActionType.DOWNLOAD) {
                it.copy(
                    active = true,
                    clickable = true,
                    downloadStatus = DownloadState.Downloaded
                )
            }
        },
        onError = { _ ->
            progressFlow.tryEmit(
                DownloadInfo(contentId, 0f, DownloadStatus.FAILED)
            )

            releaseWorker()
        },
        onProgress = { percent ->

            progressFlow.tryEmit(
                DownloadInfo(contentId, percent, DownloadStatus.DOWNLOADING)
            )

            updateDownloadItems(VideoActionType.DOWNLOAD) {
                // Percent is truncated, so 42.9 shows as 42.
                it.copy(
                    downloadStatus = DownloadState.Downloading(
                        percent.toInt()
                    )
                )
            }
        }
    )

    setCancelAction(action)

    // Called as soon as unsupportedDownload returns. The callbacks above report the outcome
    // separately.
    release(contentId)
}

/**
 * Only actions of the matching type change. MutableStateFlow.update may retry the lambda on
 * contention, so update must have no side effects.
 */
internal fun DownloadManager.updateDownloadItems(
    type: VideoActionType,
    update: (VideoActionState) -> VideoActionState
) {
    mutableState.update { state ->
        state.copy(
            actions = state.actions.map {
                if (it.type == type) update(it) else it
            }
        )
    }
}
