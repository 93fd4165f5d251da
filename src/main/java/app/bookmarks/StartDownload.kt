/*
 * Queues a video download and keeps the view model's download state in step with it. invoke builds
 * and saves the metadata, starts a background thumbnail save when there is a thumbnail, marks the
 * video DOWNLOADING, and then starts the transfer. The transfer reports back through three private
 * callbacks, and they write to the same _downloadItem and _uiState flows that the view model
 * exposes. Progress updates the percentage on the DOWNLOAD action, completion marks it Downloaded,
 * and failure reports FAILED and then resets.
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

internal class StartDownload(
    private val quality: VideoQuality,
    private val info: VideoInfo?,
    private val viewModel: VideoViewerViewModel,
    private val videoId: String,
    private val chapterId: String,
    private val courseId: String,
    private val fileName: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Missing info fields fall back to defaults: title uses viewModel.title, duration becomes
        // 0 and wm becomes true. isPaid is true unless info.free is exactly true, so a null info
        // or a null free is treated as paid.
        val meta = DownloadedVideoMeta(
            videoId = videoId,
            chapterId = chapterId,
            courseId = courseId,
            downloadedUrl = quality.url,
            quality = quality.resolution,
            title = info?.title ?: viewModel.title,
            description = info?.desc,
            thumbnailUrl = info?.thumb,
            duration = info?.dur?.toLong() ?: 0L,
            instructorName = info?.inst,
            courseName = info?.cName,
            chapterName = info?.chName,
            chips = info?.chips,
            itemType = info?.type,
            status = "QUEUED",
            downloadedAtMs = Clock.currentTimeMillis(),
            isPaid = info?.free != true,
            wm = info?.wm ?: true,
            chapters = info?.chapters
        )

        viewModel.downloadStore.saveMeta(meta)

        // Runs in its own coroutine on the provided dispatcher, so invoke does not wait for the
        // thumbnail. It is skipped when info is null or thumb is blank.
        if (!info?.thumb.isNullOrBlank()) {
            scope.launch(DispatcherProvider.getDispatcher()) {
                saveThumbnail(viewModel.apiClient, viewModel.downloadStore, info, videoId)
            }
        }

        // The saved metadata says QUEUED, and the stored progress moves to DOWNLOADING before the
        // task is started.
        viewModel.downloadStore.saveProgress(videoId, DownloadStatus.DOWNLOADING)

        val downloadTask = DesktopDownloads.unsupportedDownload(
            url = quality.url,
            outputPath = fileName,
            username = info?.title ?: "Video",
            password = videoId,
            token = chapterId,
            someFlags = info?.title ?: "Downloading video",
            onSuccess = { success -> onComplete(viewModel, videoId, success) },
            onError = { error -> onFailure(viewModel, videoId, error) },
            onProgress = { progress -> onProgress(viewModel, videoId, progress) }
        )

        // Kept on the view model so the download can be cancelled later, and then observation of
        // this videoId begins.
        viewModel.cancelDownloadAction = downloadTask
        viewModel.observeDownload(videoId)
    }

    private fun onComplete(viewModel: VideoViewerViewModel, videoId: String, success: Boolean) {
        // Sets the item to 100% COMPLETED and makes only the DOWNLOAD action active and clickable;
        // other actions pass through unchanged.
        viewModel.effectiveDownloadStatus = DownloadStatus.COMPLETED
        viewModel._downloadItem.value = DownloadInfo(videoId, 100f, DownloadStatus.COMPLETED)

        viewModel._uiState.update { state ->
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
     * Reports FAILED at 0% before the viewModel resets its download state.
     */
    private fun onFailure(viewModel: VideoViewerViewModel, videoId: String, error: String) {
        viewModel._downloadItem.value = DownloadInfo(videoId, 0f, DownloadStatus.FAILED)
        viewModel.resetDownloadAction()
    }

    private fun onProgress(viewModel: VideoViewerViewModel, videoId: String, progress: Float) {
        viewModel._downloadItem.value = DownloadInfo(videoId, progress, DownloadStatus.DOWNLOADING)

        viewModel._uiState.update { state ->
            state.copy(
                actions = state.actions.map {
                    if (it.type == VideoActionType.DOWNLOAD) {
                        // The percentage is truncated, so a progress of 42.9f is shown as
                        // Downloading(42).
                        it.copy(downloadStatus = DownloadState.Downloading(progress.toInt()))
                    } else it
                }
            )
        }
    }
}
