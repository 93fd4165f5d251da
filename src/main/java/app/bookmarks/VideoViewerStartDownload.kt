/*
 * Starts a download of one quality from inside the view model, as an extension that reaches its
 * internal downloadStore, apiClient, _downloadItem, cancelDownloadAction and
 * effectiveDownloadStatus. Progress arrives by two routes: the DesktopDownloads callbacks here and
 * observeDownload. Both write _downloadItem and the DOWNLOAD action. updateDownloadItems is the
 * shared helper, used by the callbacks, that rewrites the actions of one type in _uiState.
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
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Saves the metadata, marks it DOWNLOADING, then hands the URL to DesktopDownloads. Results come
 * back through callbacks that feed _downloadItem and the DOWNLOAD action.
 */
internal suspend fun VideoViewerViewModel.startDownload(
    quality: VideoQuality,
    info: VideoInfo?,
    contentId: String,
    groupId: String,
    ownerId: String,
    referrer: String
) {
    // With no info, duration is 0 and the title falls back to title. The purchase button
    // shows unless free is true, and the watermark stays on unless it is explicitly false.
    val meta = DownloadedVideoMeta(
        videoId = contentId,
        downloadedUrl = quality.url,
        quality = quality.resolution,
        title = info?.title ?: title,
        description = info?.desc,
        thumbnailUrl = info?.thumb,
        duration = info?.dur?.toLong() ?: 0L,
        instructorName = info?.inst,
        courseName = info?.cName,
        courseId = info?.cId,
        chapterId = info?.chId,
        itemType = info?.type,
        status = "QUEUED",
        downloadedAtMs = Clock.currentTimeMillis(),
        isPaid = info?.free != true,
        wm = info?.wm ?: true,
        chapters = info?.chapters
    )

    // Saved with status QUEUED, then moved to DOWNLOADING by saveProgress below.
    downloadStore.saveMeta(meta)
    // isNullOrBlank on a null info is true, so with no info or no thumbnail nothing is launched.
    if(!info?.thumb.isNullOrBlank()){
        // Child of the caller's job, so it is cancelled with it. It is not awaited, so the
        // download starts without waiting for the thumbnail.
        CoroutineScope(coroutineContext).launch(DispatcherProvider.getDispatcher()) {
            // The thumbnail is saved under contentId, the same id the meta uses.
            saveThumbnail(apiClient, downloadStore, info, contentId)
        }
    }
    // Both records are written before DesktopDownloads is called, so the id is already stored as
    // DOWNLOADING when the first callback arrives.
    downloadStore.saveProgress(contentId, DownloadStatus.DOWNLOADING)

    // The callbacks use tryEmit, which always succeeds on a MutableStateFlow, so they need no
    // coroutine. onError reports FAILED with 0 progress and returns DOWNLOAD to Idle but leaves
    // effectiveDownloadStatus as it was. Only onSuccess sets it to COMPLETED.
    val action = DesktopDownloads.unsupportedDownload(
        url = quality.url,
        outputPath = info?.title ?: "Video",
        username = info?.title ?: "Downloading video",
        password = referrer,
        token = contentId,
        someFlags = groupId,
        onSuccess = { _: Boolean ->
            effectiveDownloadStatus = DownloadStatus.COMPLETED
            _downloadItem.tryEmit(
                DownloadInfo(contentId, 100f, DownloadStatus.COMPLETED)
            )
            updateDownloadItems(VideoActionType.DOWNLOAD) {
                // The action becomes active and clickable again. Since effectiveDownloadStatus is
                // now COMPLETED, the next click opens the delete dialog instead of starting over.
                it.copy(
                    isActive = true,
                    isClickable = true,
                    downloadStatus = DownloadState.Downloaded
                )
            }
        },
        onError = { _ ->
            _downloadItem.tryEmit(
                DownloadInfo(contentId, 0f, DownloadStatus.FAILED)
            )

            resetDownloadAction()
        },
        onProgress = { percent ->

            _downloadItem.tryEmit(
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

    // Stored so that cancelDownload can invoke it once and then drop it.
    cancelDownloadAction = action

    // Called as soon as unsupportedDownload returns. The callbacks above report the outcome
    // separately.
    observeDownload(contentId)
}

/**
 * Only actions of the matching type change. MutableStateFlow.update may retry the lambda on
 * contention, so update must have no side effects.
 */
internal fun VideoViewerViewModel.updateDownloadItems(
    type: VideoActionType,
    update: (VideoActionState) -> VideoActionState
) {
    // Each update replaces the whole action list. If no action has this type, as for content that
    // cannot be downloaded, the list stays equal.
    _uiState.update { state ->
        state.copy(
            actions = state.actions.map {
                if (it.type == type) update(it) else it
            }
        )
    }
}
