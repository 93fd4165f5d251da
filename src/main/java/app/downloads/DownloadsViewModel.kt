/*
 * Builds the downloads screen state by reading stored video metadata and the active download
 * records, then flattening them into one list of section headers and rows that the UI renders from
 * `state`. Loading starts in `init`. When anything is still downloading or queued, a polling loop
 * updates progress in place and triggers a full reload once a tracked download finishes, fails or
 * disappears. Deletion is two-step: a pending item is set first, then confirmed, and the row is
 * removed from the current list without reloading. Navigation requests leave through a channel as
 * one-shot events.
 */
package app.downloads

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data2.DownloadProgressRepository
import app.data2.DownloadStore
import app.di7.DispatcherProvider
import app.nav.NavAction
import app.nav.NavRoute
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.ErrorData
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadsViewModel(
    private val repository: DownloadStore,
    private val localStore: DownloadProgressRepository
) : ViewModel() {

    /**
     * Starts in the loading state because `init` begins a load straight away, so the first frame
     * shows a spinner rather than an empty list.
     */
    private val _state = MutableStateFlow(DownloadsUiState(isLoading = true))
    val state: StateFlow<DownloadsUiState> = _state.asStateFlow()

    /**
     * A default Channel has no buffer, so `send` in `openVideo` suspends until a collector takes
     * the event. `receiveAsFlow` gives each event to only one collector, so a navigation is not
     * replayed.
     */
    private val _events = Channel<NavAction>()
    val events: Flow<NavAction> = _events.receiveAsFlow()

    /**
     * Holds at most one polling loop; `pollProgress` cancels the previous loop before starting a
     * new one, so reloads never stack pollers.
     */
    private var progressJob: Job? = null

    init { loadDownloads() }

    fun loadDownloads() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // The full metadata list is kept, not only completed entries, because `buildItems`
                // also looks up titles and thumbnails for rows that are still downloading.
                val metas: List<DownloadedVideoMeta> = withContext(DispatcherProvider.getDispatcher()) { repository.getAllMeta() }
                val completed = metas.filter { it.status_ == DownloadStatus.COMPLETED }
                val downloading: List<DownloadInfo> = withContext(DispatcherProvider.getDispatcher()) {
                    localStore.listDownloads().filter {
                        it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED
                    }
                }

                // A thumbnail read that throws is turned into a null entry, so one unreadable file
                // does not fail the whole load.
                val thumbnails: Map<String, ByteArray?> = withContext(DispatcherProvider.getDispatcher()) {
                    completed.associate { video ->
                        video.videoId to runCatching { repository.readFile(video.videoId) }.getOrNull()
                    }
                }

                val listItems = buildItems(completed, downloading, thumbnails, metas)

                _state.update {
                    it.copy(
                        isLoading = false,
                        items = listItems,
                        completedCount = completed.size,
                        downloadingCount = downloading.size,
                        errorMessage = null
                    )
                }

                // Active records with a null `hlsId` are left out of polling, so their rows keep
                // the progress from this load.
                if (downloading.isNotEmpty()) {
                    pollProgress(downloading.mapNotNull { d -> d.hlsId })
                }
            } catch (e: Exception) {
                // Only the loading flag and error change here, so any items from an earlier
                // successful load stay on screen.
                _state.update { it.copy(isLoading = false, errorMessage = ErrorData("Error","Failed to load downloads")) }
            }
        }
    }

    private fun buildItems(
        completed: List<DownloadedVideoMeta>,
        downloading: List<DownloadInfo>,
        thumbnails: Map<String, ByteArray?>,
        metas: List<DownloadedVideoMeta>
    ): List<DownloadListItem> {
        val items = mutableListOf<DownloadListItem>()

        // Downloading section
        if (downloading.isNotEmpty()) {
            // Uses a fixed synthetic course id so the downloading section has a header that cannot
            // collide with a real course group.
            items += DownloadListItem.CourseHeader(
                courseId = "__downloading__",
                courseName = "Downloading",
                itemCount = downloading.size,
                chips = null
            )
            downloading.forEach { info ->
                val meta = metas.firstOrNull { it.videoId == info.hlsId }
                // Rows are matched to metadata by `hlsId`. A record with no `hlsId` gets an empty
                // video id and the placeholder title.
                items += DownloadListItem.DownloadingItem(
                    videoId = info.hlsId ?: "",
                    title = meta?.title ?: "Downloading…",
                    itemType = meta?.itemType ?: "video",
                    thumbnailUrl = meta?.thumbnailUrl,
                    progress = info.progress,
                    courseId = meta?.courseId,
                    chapterId = meta?.chapterId
                )
            }
        }

        // Completed — group by course, then by chapter name
        val sorted = completed.sortedWith(compareByDescending { it.downloadedAtMs })
        // `distinct` keeps first-seen order, and `sorted` is newest first, so the course with the
        // most recent download is listed first. Videos with no course all fall into one
        // "__other__" group.
        val courseIds = sorted.map { it.courseId ?: "__other__" }.distinct()
        val grouped = sorted.groupBy { it.courseId ?: "__other__" }

        for (courseId in courseIds) {
            val videos = grouped[courseId] ?: continue
            // Chips come from the first video in the course that has a non-empty list, and stay
            // null if none does.
            items += DownloadListItem.CourseHeader(
                courseId = courseId,
                courseName = videos.first().courseName ?: "Other Downloads",
                itemCount = videos.size,
                chips = videos.firstNotNullOfOrNull { it.chips.takeIf { c -> !c.isNullOrEmpty() } }
            )

            // Chapter order follows the first appearance in the newest-first list. For example,
            // "Intro " and "intro" share the key "intro" and therefore one header.
            val chapterKeys = videos.mapNotNull { chapterKey(it) }.distinct()
            val chapterGroups = videos.filter { chapterKey(it) != null }.groupBy { chapterKey(it)!! }
            val withoutChapter = videos.filter { chapterKey(it) == null }

            for (key in chapterKeys) {
                val chapterVideos = chapterGroups[key] ?: continue
                val chapterName = chapterVideos.first().chapterName ?: "Other"
                // The header takes the chapter id of the group's first video, or the key itself
                // when that id is null. Every video in the group is tagged with that id.
                val chapterId = chapterVideos.first().chapterId ?: key
                items += DownloadListItem.ChapterHeader(
                    courseId = courseId,
                    chapterId = chapterId,
                    chapterName = chapterName
                )
                chapterVideos.forEach { video ->
                    items += video.toCompletedItem(thumbnails, courseId, chapterId)
                }
            }
            // Videos with a blank or missing chapter name follow all chapter groups of their
            // course, with no chapter header.
            withoutChapter.forEach { video ->
                items += video.toCompletedItem(thumbnails, courseId, null)
            }
        }

        return items
    }

    // Chapter names are grouped trimmed and case-insensitively; blank names have no chapter
    private fun chapterKey(meta: DownloadedVideoMeta): String? =
        meta.chapterName?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)

    /**
     * Maps the "__other__" group key back to a null course id, so rows never expose the synthetic
     * key.
     */
    private fun DownloadedVideoMeta.toCompletedItem(
        thumbnails: Map<String, ByteArray?>,
        courseKey: String,
        groupChapterId: String?
    ): DownloadListItem.CompletedItem = DownloadListItem.CompletedItem(
        videoId = videoId,
        title = title ?: "Untitled",
        itemType = itemType ?: "video",
        duration = duration,
        quality = quality,
        thumbnailBytes = thumbnails[videoId],
        thumbnailUrl = thumbnailUrl,
        fileSizeBytes = fileSizeBytes,
        downloadedAtMs = downloadedAtMs,
        courseId = courseKey.takeIf { it != "__other__" },
        chapterId = groupChapterId
    )

    private fun pollProgress(ids: List<String>) {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (true) {
                // Checks every 500 ms. Tracked rows are fetched one after another on the
                // background dispatcher.
                delay(500)
                var allDone = false
                val updated = _state.value.items.map { item ->
                    if (item is DownloadListItem.DownloadingItem && item.videoId in ids) {
                        val info: DownloadInfo? = withContext(DispatcherProvider.getDispatcher()) {
                            localStore.fetchDownload(item.videoId)
                        }
                        when {
                            // A single tracked download being missing, completed or failed is
                            // enough to stop polling and reload. That reload moves the row from
                            // the downloading section into its course section.
                            info == null || info.status == DownloadStatus.COMPLETED ||
                                    info.status == DownloadStatus.FAILED -> {
                                allDone = true; item
                            }
                            else -> { item.copy(progress = info.progress) }
                        }
                    } else item
                }
                // `loadDownloads` launches its own coroutine in `viewModelScope`, so cancelling
                // this loop does not cancel the reload. `return` ends the loop right away.
                if (allDone) { progressJob?.cancel(); loadDownloads(); return@launch }
                // The new list is built from the snapshot read at the start of this pass and
                // replaces `items` wholesale.
                _state.update { it.copy(items = updated) }
            }
        }
    }

    fun openVideo(item: DownloadListItem.CompletedItem) {
        viewModelScope.launch {
            // Items of type "pdf" or "document" open the PDF viewer; every other type opens the
            // video viewer.
            val route = if (item.itemType == "pdf" || item.itemType == "document"
                ) NavRoute.PDF_VIEWER else NavRoute.VIDEO_VIEWER
            _events.send(NavAction.NavigateWithParams(route, mapOf("id" to item.videoId,
                "title" to item.title.take(45))))
        }
    }

    fun setPendingDelete(item: DownloadListItem.CompletedItem) {
        _state.update { it.copy(itemPendingDelete = item) }
    }

    fun clearPendingDelete() {
        _state.update { it.copy(itemPendingDelete = null) }
    }

    fun confirmDelete() {
        // Does nothing when no item is pending. The pending item is cleared before the background
        // work starts, so a second confirm finds nothing to delete.
        val item = _state.value.itemPendingDelete ?: return
        _state.update { it.copy(itemPendingDelete = null, isDeleting = true) }

        viewModelScope.launch {
            try {
                // Steps run in order: metadata, then file, then progress record. If one throws,
                // the later steps are skipped and the error dialog is shown.
                withContext(DispatcherProvider.getDispatcher()) {
                    repository.deleteMeta(item.videoId)
                    repository.deleteFile(item.videoId)
                    localStore.removeDownload(item.videoId)
                }
                // The item is removed from the current list instead of reloading, and the count is
                // kept from going below zero.
                _state.update { s ->
                    s.copy(
                        items = removeVideoFromItems(s.items, item.videoId),
                        completedCount = (s.completedCount - 1).coerceAtLeast(0),
                        isDeleting = false
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(isDeleting = false, errorMessage = ErrorData("Error","Failed to delete download")) }
            }
        }
    }

    /**
     * Drops the deleted row, then holds each header back until a row follows it, so headers left
     * empty disappear. Trace: for [Course A, Chapter X, v1, Course B, v2], deleting v1 leaves
     * Course A and Chapter X pending; Course B clears them, and v2 then emits Course B.
     */
    private fun removeVideoFromItems(
        items: List<DownloadListItem>,
        videoId: String
    ): List<DownloadListItem> {
        val filtered = items.filterNot {
            it is DownloadListItem.CompletedItem && it.videoId == videoId
        }
        val result = mutableListOf<DownloadListItem>()
        val pending = mutableListOf<DownloadListItem>()
        filtered.forEach { item ->
            when (item) {
                // A header replaces pending chapter headers, and a course header replaces all of them.
                is DownloadListItem.CourseHeader,
                is DownloadListItem.ChapterHeader -> {
                    pending.removeAll { it is DownloadListItem.ChapterHeader || item is DownloadListItem.CourseHeader }
                    pending += item
                }
                is DownloadListItem.CompletedItem,
                is DownloadListItem.DownloadingItem -> {
                    // A video without a chapter takes no pending chapter header.
                    if (item is DownloadListItem.CompletedItem && item.chapterId == null) pending.removeAll { it is DownloadListItem.ChapterHeader }
                    // Pending headers are emitted just before the first row that belongs under
                    // them.
                    result += pending; pending.clear(); result += item
                }
            }
        }
        // Headers still pending at the end had no rows after them, so they are discarded.
        return result
    }

    /**
     * Clears only the error; a pending delete or deleting flag is left as it is.
     */
    fun clearDialogState() {
        _state.update { it.copy(errorMessage = null) }
    }

    override fun onCleared() {
        progressJob?.cancel(); super.onCleared()
    }
}
