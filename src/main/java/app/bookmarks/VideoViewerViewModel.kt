/*
 * Drives the video viewer screen. At creation one coroutine resolves the download status from
 * DownloadStore and DownloadProgressRepository, loads either the stored download or the online
 * video, and then restores the DOWNLOAD action from that status. All screen state sits in _uiState
 * and changes through update and copy; separate flows carry navigation, download progress, storage
 * stats, the quality sheet, the dialogs and the note reader. effectiveDownloadStatus is the status
 * that buildActions, onDownloadClick and the progress handlers read and write. A download runs
 * from onDownloadClick through the playlist parse, startDownload and verifyPlaylist to
 * downloadStore.startDownload and observeDownload. cancelDownload or deleteDownload undo it.
 */
package app.bookmarks

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.network3.ContentApiClient
import app.coursedetail.ChapterItemNode
import com.selvario.home.navigation.VideoViewer
import com.selvario.models.ChapterItem
import com.selvario.models.Chapter
import com.selvario.models.ContentType
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadQuota
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.DrmConfig
import com.selvario.models.DrmType
import com.selvario.models.ErrorData
import com.selvario.models.NoteRequest
import com.selvario.models.PlaybackInfo
import com.selvario.models.StorageInfo
import com.selvario.models.VideoContentData
import com.selvario.models.VideoInfo
import com.selvario.models.VideoRequest
import com.selvario.models.MediaSourceType
import app.di7.DispatcherProvider
import crypto.XorStringCodec
import app.data2.DownloadStore
import app.data2.DownloadProgressRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.nav.NavRoute
import app.nav.NavAction
import app.result.ApiResult
import playlist.PlaylistInfo
import app.platform.currentPlatform
import playlist.PlaylistParser
import app.video.VideoQuality
import security.DeviceSecurity
import app.storage2.KeyValueStore

/**
 * The view model for the video viewer: it loads content online or from a completed download,
 * tracks download progress, handles the completion toggle and builds the chapter tree and note
 * reader state.
 */
class VideoViewerViewModel(
    internal val apiClient: ContentApiClient, internal val downloadStore: DownloadStore,
    private val downloadedItemsProvider: DownloadProgressRepository, private val preferenceProvider: KeyValueStore,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Both values come from the VideoViewer route. A null handle leaves itemId null, and then
     * loading, downloads and completion all return early.
     */
    val itemId: String? = savedStateHandle?.toRoute<VideoViewer>()?.itemId
    /**
     * Read from the route like itemId, and used as the title when stored or fetched data has none.
     */
    val title: String? = savedStateHandle?.toRoute<VideoViewer>()?.title
    /**
     * Starts with only itemId set and an empty action list. Actions appear when a load calls
     * buildActions.
     */
    internal val _uiState = MutableStateFlow(
        VideoViewerUiState(
            itemId = itemId,
        )
    )
    val uiState: StateFlow<VideoViewerUiState> = _uiState.asStateFlow()
    /**
     * A rendezvous Channel: each navigation goes to one collector and is not replayed. send
     * suspends until the value is received, which is why sends run in launched coroutines.
     */
    private val _navigationAction = Channel<NavAction>()
    val navigationAction: Flow<NavAction> = _navigationAction.receiveAsFlow()
    /**
     * Latest progress of this item's download, written by observeDownload, restoreDownloadState
     * and the DesktopDownloads callbacks. It is null when no download is known or after a cancel
     * or delete.
     */
    internal val _downloadItem = MutableStateFlow<DownloadInfo?>(null)
    val downloadItem: StateFlow<DownloadInfo?> = _downloadItem.asStateFlow()
    /**
     * Starts as an empty StorageInfo and is refreshed at start-up, when a download check begins,
     * before the delete dialog and after a delete.
     */
    internal val _storageInfo = MutableStateFlow(StorageInfo())
    val storageInfo: StateFlow<StorageInfo> = _storageInfo.asStateFlow()
    private val _downloadQuota = MutableStateFlow<DownloadQuota?>(null)
    val downloadQuota: StateFlow<DownloadQuota?> = _downloadQuota.asStateFlow()
    /**
     * Variants parsed from the HLS playlist for the options sheet, set only after a parse
     * succeeds.
     */
    private val _downloadConfig = MutableStateFlow<PlaylistInfo?>(null)
    val downloadConfig: StateFlow<PlaylistInfo?> = _downloadConfig.asStateFlow()
    /**
     * True only between a successful parse and either startDownload or dismissDownloadOptions.
     */
    private val _showDownloadOptions = MutableStateFlow(false)
    val showDownloadOptions: StateFlow<Boolean> = _showDownloadOptions.asStateFlow()
    /**
     * Set by openChapterItem for items that are not notes, and reset to null by clearVideoData.
     */
    private val _videoData = MutableStateFlow<PlaybackInfo?>(null)
    val videoData: StateFlow<PlaybackInfo?> = _videoData.asStateFlow()
    private val _isVerifying = MutableStateFlow(false)
    private val isVerifying: StateFlow<Boolean> = _isVerifying.asStateFlow()
    /**
     * Opened by onDownloadClick for a finished download, and closed by deleteDownload or
     * dismissDeleteDialog.
     */
    private val _showDeleteDialog = MutableStateFlow(false)
    val showDeleteDialog: StateFlow<Boolean> = _showDeleteDialog.asStateFlow()
    /**
     * Opened for a running or queued download, and closed by cancelDownload or
     * dismissCancelDialog.
     */
    private val _showCancelDialog = MutableStateFlow(false)
    val showCancelDialog: StateFlow<Boolean> = _showCancelDialog.asStateFlow()
    /**
     * Meta of this item for the delete and cancel dialogs, and null again after a cancel or
     * delete.
     */
    private val _download = MutableStateFlow<DownloadedVideoMeta?>(null)
    val download: StateFlow<DownloadedVideoMeta?> = _download.asStateFlow()
    private val playlistParser = PlaylistParser()
    /**
     * Stops the transfer of the running download, and is invoked and dropped by cancelDownload.
     */
    internal var cancelDownloadAction: (() -> Unit)? = null
    private var playlistUrl: String? = null
    /**
     * Set by onDownloadClick once the playlist URL passes, and read by startDownload and
     * handlePlaylistVerificationSuccess.
     */
    private var encryptionKey: String? = null
    private var downloadObserverJob: Job? = null
    private var chapterLoadJob: Job? = null
    /**
     * The one download status that buildActions, onDownloadClick and the progress handlers share.
     * Null means no download is known.
     */
    internal var effectiveDownloadStatus: DownloadStatus? = null
    private var isOfflinePlayback: Boolean = false
    val name: StateFlow<String?> =
        preferenceProvider.observe("name").stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val email: StateFlow<String?> =
        preferenceProvider.observe("user_email").stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val mobile: StateFlow<String?> =
        preferenceProvider.observe("phone_number").stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Eager sharing starts reading the store at creation, but value is null until the first
     * emission. That is why each reader of studentId also falls back to preferenceProvider.get.
     */
    val studentId: StateFlow<String?> =
        preferenceProvider.observe("student_id").stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Everything runs in one viewModelScope coroutine, so clearing the view model midway stops the
     * rest of the sequence.
     */
    init {
        // Order matters here: buildActions reads effectiveDownloadStatus, so the status has to be
        // resolved before either load runs. restoreDownloadState comes after loading because
        // updateActions only rewrites actions that already exist, and before that the action list is
        // empty.
        viewModelScope.launch {
            // 1. First determine the download status from local persistence.
            effectiveDownloadStatus = resolveDownloadStatus()

            // This runs in a child coroutine so that reading storage does not delay the video
            // load.
            launch {
                _storageInfo.value = downloadStore.getStats()
            }

            // 2. Load video data based on the download status.
            if (effectiveDownloadStatus == DownloadStatus.COMPLETED) {
                // A COMPLETED status tries the stored copy first. That path falls back to
                // loadVideo when the meta or its URL is gone.
                loadDownloadedVideo()
            } else {
                loadVideo()
            }
            // Runs after whichever load finished, including a fallback from one load to the other,
            // so buildActions has already filled the list.
            restoreDownloadState()
        }
    }

    /**
     * Note reader state, kept apart from the video state: a loading flag, an error, the PDF bytes
     * and a password.
     */
    private val _readerState = MutableStateFlow(NoteContentState())

    val readerState: StateFlow<NoteContentState> = _readerState.asStateFlow()

    // A finished local download wins over the tracked progress entry.
    private suspend fun resolveDownloadStatus(): DownloadStatus? {
        // The result is null when there is no itemId or when neither store has an entry.
        val itemId = itemId ?: return null
        // A meta with any other status falls through to the progress entry; for example, a QUEUED
        // meta with a DOWNLOADING entry gives DOWNLOADING.
        val storedMeta = downloadStore.getMeta(itemId)
        if (storedMeta != null && storedMeta.status_ == DownloadStatus.COMPLETED) {
            return DownloadStatus.COMPLETED
        }
        // The progress entry's status is returned as it is, and it may itself be COMPLETED without
        // a meta record.
        val localItem = downloadedItemsProvider.fetchDownload(itemId)
        return localItem?.status
    }

    /**
     * This path plays from a completed download using only stored metadata. When there is no
     * stored entry or no downloadedUrl, it switches back to online loading.
     */
    private suspend fun loadDownloadedVideo() {
        val itemId = itemId ?: return

        isOfflinePlayback = true
        _uiState.update { it.copy(isLoading = true) }

        val storedMeta = downloadStore.getMeta(itemId)
        val downloadedUrl = storedMeta?.downloadedUrl
        if (storedMeta != null && !downloadedUrl.isNullOrBlank()) {
            // Rebuilt from the stored meta alone, with views 0, dl true, and "video" when no item
            // type was stored.
            val content = VideoInfo(
                src = 1,
                title = storedMeta.title ?: title,
                desc = storedMeta.description,
                type = storedMeta.itemType ?: "video",
                dur = storedMeta.duration.toInt(),
                free = !storedMeta.isPaid,
                cId = storedMeta.courseId,
                cName = storedMeta.courseName,
                chId = storedMeta.chapterId,
                chName = storedMeta.chapterName,
                dl = true,
                thumb = storedMeta.thumbnailUrl,
                inst = storedMeta.instructorName,
                views = 0,
                chapters = storedMeta.chapters
            )
            // Plays the stored downloadedUrl as DOWNLOADED with the stored pValue. No key is
            // derived on this path.
            val stream = ResolvedStream(
                url = downloadedUrl,
                type = MediaSourceType.DOWNLOADED,
                videoId = itemId,
                pValue = storedMeta.pValue
            )
            // Chapters still require both resources to be non-blank, and they are fetched from the
            // network even during offline playback.
            loadChapters(
                courseId = storedMeta.courseId,
                chapterId = storedMeta.chapterId
            )
            // Chapter start times are multiplied by 1000, so 90 becomes 90000. chapterItems is set
            // empty here and is filled only by the success update in loadChapters.
            _uiState.update { state ->
                state.copy(
                    resolvedStream = stream,
                    dataInfo = content,
                    actions = buildActions(content),
                    isLoading = false,
                    chapterItems = emptyList(),
                    chapters = content.chapters ?: emptyList(),
                    chaptersForUi = content.chapters?.map { Chapter(it.startTime * 1000, it.title ?: "") }
                        ?: emptyList()
                )
            }
            return
        }
        // The offline flag is cleared because playback now comes from the network.
        isOfflinePlayback = false
        // This cannot loop. loadVideo comes back here only when the stored meta has a non-blank
        // downloadedUrl, and that case took the branch above, as long as the meta does not change
        // in between.
        loadVideo()
    }

    /**
     * Fetches the video with fresh device values, saves the profile fields the response carries,
     * rebuilds the screen state from it, and then loads the chapters.
     */
    private suspend fun loadVideo() {
        println("[API-DEBUG] loadVideo called, itemId=$itemId")
        val itemId = itemId ?: return

        // Clearing errorMessage here keeps an earlier error from showing during a retry.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        val apiRequest = VideoRequest(
            id = itemId,
            p = DeviceSecurity.deviceId(),
            q = DeviceSecurity.componentData(),
            r = DeviceSecurity.authToken(),
            platform = currentPlatform().name,
        )

        // There are three outcomes. An Error with a finished download whose media is stored falls
        // back to offline playback. An Error without one shows the error. Any other non-success
        // result just stops the spinner and shows no error.
        val result = apiClient.fetchVideo(apiRequest)
        if (result !is ApiResult.SuccessResult) {
            if (result is ApiResult.ErrorResult) {
                // The meta is read again rather than trusting the status alone, so a download
                // removed since start-up falls through to the error.
                if (effectiveDownloadStatus == DownloadStatus.COMPLETED && !downloadStore.getMeta(itemId)?.downloadedUrl.isNullOrBlank()) {
                    loadDownloadedVideo()
                    return
                }
                // When the result has no title or message, "Error" and a generic message are
                // shown.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData(
                            title = result.title ?: "Error",
                            message = result.errorMessage ?: "Failed to access content"
                        )
                    )
                }
                return
            }
            _uiState.update { it.copy(isLoading = false) }
            return
        }

        // A success with null data still clears loading and errors, leaving no stream and no
        // actions, since buildActions gets null.
        val response = result.data
        val videoContent = response?.data
        val videoInfo = response?.dataInfo
        val isCompleted = response?.isCompleted
        println(
            "[API-DEBUG] loadVideo success: u=${videoContent?.type} hasUrl=${!videoContent?.url.isNullOrBlank()}" +
                " hasP=${videoContent?.keyId != null} hasW=${videoContent?.keyParts != null}" +
                " studentIdEmpty=${studentId.value.isNullOrEmpty()}"
        )

        // These keys feed the name, email, mobile and studentId flows. studentId is read later to decrypt
        // keys for playback, downloads and notes.
        videoContent?.name?.let { preferenceProvider.save("name", it) }
        videoContent?.phone?.let { preferenceProvider.save("phone_number", it) }
        videoContent?.email?.let { preferenceProvider.save("user_email", it) }
        videoContent?.studentId?.let { preferenceProvider.save("student_id", it) }

        // buildMediaSource runs inside update, so it is called again if another writer changes the
        // state first. isCompleted is passed as hasQuizzes and sets the first isActive of
        // COMPLETE.
        _uiState.update { state ->
            state.copy(
                videoData = videoContent,
                resolvedStream = videoContent?.let { buildMediaSource(it) },
                dataInfo = videoInfo,
                actions = buildActions(videoInfo, isCompleted == true),
                isLoading = false,
                chapters = response?.dataInfo?.chapters ?: emptyList(),
                chaptersForUi = response?.dataInfo?.chapters?.map { Chapter(it.startTime * 1000, it.title ?: "") }
                    ?: emptyList(),
                errorMessage = null
            )
        }
        // Runs after the update above, because loadChapters copies dataInfo.chName into
        // chapterName when it starts.
        loadChapters(videoInfo?.cId, videoInfo?.chId)
    }

    /**
     * A COMPLETED status shows 100%. DOWNLOADING or QUEUED re-reads the last progress and resumes
     * observing. Any other status keeps the actions exactly as buildActions made them.
     */
    private fun restoreDownloadState() {
        // Nothing is restored without an item or a known status.
        val itemId = itemId ?: return
        val currentStatus = effectiveDownloadStatus ?: return

        when (currentStatus) {
            DownloadStatus.COMPLETED -> {
                // hlsId is the item id, and progress is fixed at 100 for a stored download.
                _downloadItem.value = DownloadInfo(
                    hlsId = itemId,
                    progress = 100f,
                    status = currentStatus
                )
                updateActions(VideoActionType.DOWNLOAD) {
                    it.copy(isActive = true, isClickable = true, downloadStatus = DownloadState.Downloaded)
                }
            }
            DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> {
                // Shows the last recorded progress at once (37.8 shows as 37, and 0 when no entry
                // exists) until the observer's first emission replaces it.
                val state = downloadedItemsProvider.fetchDownload(itemId)
                _downloadItem.value = state
                updateActions(VideoActionType.DOWNLOAD) {
                    it.copy(
                        isClickable = false,
                        downloadStatus = DownloadState.Downloading(state?.progress?.toInt() ?: 0)
                    )
                }
                // Observation resumes after the snapshot, so the flow's first emission replaces
                // it.
                observeDownload(itemId)
            }
            else -> {
            }
        }
    }

    /**
     * Only actions of the given type are changed. If no such action exists, for example when
     * downloads are not allowed, the call does nothing.
     */
    private inline fun updateActions(type: VideoActionType, transform: (VideoActionState) -> VideoActionState) {
        _uiState.update { state ->
            state.copy(
                actions = state.actions.map { if (it.type == type) transform(it) else it }
            )
        }
    }

    /**
     * Nothing happens unless both resources are non-blank, and any existing chapters are kept. A
     * previous fetch is cancelled so that a slower, older reply cannot overwrite a newer one.
     */
    private fun loadChapters(courseId: String?, chapterId: String?) {
        if (courseId.isNullOrBlank() || chapterId.isNullOrBlank()) return

        chapterLoadJob?.cancel()
        // Launched on DispatcherProvider's dispatcher and kept, so the next call or onCleared can
        // cancel it.
        chapterLoadJob = viewModelScope.launch(DispatcherProvider.getDispatcher()) {
            // chapterName takes the chName of the dataInfo that is present when the fetch starts.
            _uiState.update {
                it.copy(
                    isChapterLoading = true,
                    chapterError = null,
                    chapterName = _uiState.value.dataInfo?.chName
                )
            }
            val result = apiClient.fetchChapterItems(courseId, chapterId, true)

            // A failure that is not an ErrorResult just stops the spinner and leaves chapterError
            // null.
            if (result !is ApiResult.SuccessResult) {
                if (result is ApiResult.ErrorResult) {
                    _uiState.update {
                        it.copy(
                            isChapterLoading = false,
                            chapterError = result.errorMessage ?: "Failed to load content"
                        )
                    }
                    return@launch
                }
                _uiState.update { it.copy(isChapterLoading = false) }
                return@launch
            }

            // Building the tree costs roughly the square of the item count, so it runs on the
            // Default dispatcher.
            val chapters = withContext(Dispatchers.Default) {
                // A success without items gives an empty tree, and a missing isPurchased becomes
                // false.
                buildChapterTree(result.data?.data ?: emptyList(), chapterId)
            }
            _uiState.update {
                it.copy(
                    isPurchased = result.data?.isPurchased ?: false,
                    chapterItems = chapters,
                    isChapterLoading = false,
                    chapterError = null
                )
            }
        }
    }

    /**
     * Retries with the ids of the content now on screen. Nothing happens if either is blank.
     */
    fun reloadChapters() {
        val contentData = _uiState.value.dataInfo
        loadChapters(
            courseId = contentData?.cId,
            chapterId = contentData?.chId
        )
    }

    /**
     * The list holds at most three actions. DOWNLOAD appears only when canDownload is true, and
     * BOOKMARK and COMPLETE appear together only when canBookmark is true. DOWNLOAD is disabled
     * while a download is queued or running so a click cannot restart it.
     */
    private fun buildActions(
        contentData: VideoInfo?,
        hasQuizzes: Boolean = false
    ): List<VideoActionState> {
        val actions = ArrayList<VideoActionState>(4)

        // A null contentData adds no action at all, so the list stays empty.
        if (contentData?.isDownloadable() == true) {
            // Read at build time. For example, QUEUED gives isActive false, isClickable false and
            // Queued, while null or FAILED gives Idle and clickable.
            val isCompleted = effectiveDownloadStatus == DownloadStatus.COMPLETED
            val isInProgress = effectiveDownloadStatus == DownloadStatus.DOWNLOADING ||
                effectiveDownloadStatus == DownloadStatus.QUEUED

            actions.add(
                VideoActionState(
                    type = VideoActionType.DOWNLOAD,
                    label = "Download",
                    activeLabel = "Downloaded",
                    isActive = isCompleted,
                    isClickable = !isInProgress,
                    downloadStatus = when {
                        isCompleted -> DownloadState.Downloaded
                        isInProgress -> DownloadState.Queued
                        else -> DownloadState.Idle
                    }
                )
            )
        }

        if (contentData?.cap == true) {
            actions.add(
                VideoActionState(
                    type = VideoActionType.BOOKMARK,
                    label = "Bookmarks",
                    activeLabel = "Bookmarks"
                )
            )
            // COMPLETE takes isActive from hasQuizzes, while BOOKMARK always starts inactive.
            actions.add(
                VideoActionState(
                    type = VideoActionType.COMPLETE,
                    label = "Complete",
                    activeLabel = "Completed",
                    isActive = hasQuizzes
                )
            )
        }

        return actions
    }

    /**
     * The return type is Any because some branches yield Unit and others a Job. A null or unlisted
     * type opens the instructor screen with the current instructorId, which may be null.
     */
    fun onActionClick(type: VideoActionType?): Any {
        // SHARE does nothing and returns Unit, and each launched branch returns its Job.
        return when (type) {
            VideoActionType.DOWNLOAD -> onDownloadClick()
            VideoActionType.BOOKMARK -> {
                viewModelScope.launch {
                    // Sent from a launched coroutine because the channel's send suspends until a
                    // collector receives it.
                    _navigationAction.send(NavAction.NavigateWithParams(NavRoute.OPEN_BOOKMARK))
                }
            }
            VideoActionType.COMPLETE -> toggleComplete()
            VideoActionType.SHARE -> Unit
            else -> {
                viewModelScope.launch {
                    _navigationAction.send(
                        NavAction.NavigateWithParams(
                            NavRoute.INSTRUCTOR,
                            mapOf("id" to (uiState.value.dataInfo?.instId ?: ""))
                        )
                    )
                }
            }
        }
    }

    /**
     * The action is disabled while the request is in flight. The new value is the opposite of the
     * state at click time on success, and the previous value is restored on failure.
     */
    private fun toggleComplete() {
        val itemId = itemId ?: return
        // The button's current flag picks the request, and a missing COMPLETE action counts as not
        // completed.
        val wasCompleted = findAction(VideoActionType.COMPLETE)?.isActive ?: false

        updateActions(VideoActionType.COMPLETE) { it.copy(isClickable = false, isLoading = true) }

        viewModelScope.launch {
            val result = if (!wasCompleted) apiClient.fetchCompleteLesson(itemId) else apiClient.fetchUncompleteLesson(itemId)
            // For example, wasCompleted false with SuccessResult gives true, while any other
            // result, error or not, restores false.
            val completed = if (result is ApiResult.SuccessResult) !wasCompleted else wasCompleted
            updateActions(VideoActionType.COMPLETE) {
                it.copy(isActive = completed, isClickable = true, isLoading = false)
            }
        }
    }

    /**
     * Only one progress subscription exists at a time. QUEUED and other statuses update
     * downloadItem but leave the DOWNLOAD action untouched. A COMPLETED emission also updates
     * effectiveDownloadStatus, so the next click opens the delete dialog.
     */
    internal fun observeDownload(id: String) {
        // launchIn ties the subscription to viewModelScope. It ends at the next call, in
        // cancelDownload or in onCleared.
        downloadObserverJob?.cancel()
        downloadObserverJob = downloadedItemsProvider.observeDownload(id)
            .onEach { downloadedItem ->
                _downloadItem.value = downloadedItem
                when (downloadedItem.status) {
                    DownloadStatus.DOWNLOADING -> updateActions(VideoActionType.DOWNLOAD) {
                        // Progress is truncated, so 99.6 shows as 99.
                        it.copy(downloadStatus = DownloadState.Downloading(downloadedItem.progress.toInt()))
                    }
                    DownloadStatus.COMPLETED -> {
                        effectiveDownloadStatus = DownloadStatus.COMPLETED
                        updateActions(VideoActionType.DOWNLOAD) {
                            it.copy(isActive = true, isClickable = true, downloadStatus = DownloadState.Downloaded)
                        }
                    }
                    // A failure re-enables the action as Idle so a new download can start.
                    // effectiveDownloadStatus keeps its previous value.
                    DownloadStatus.FAILED -> updateActions(VideoActionType.DOWNLOAD) {
                        it.copy(isActive = false, isClickable = true, downloadStatus = DownloadState.Idle)
                    }
                    else -> {
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * There are three paths. A finished download, by either record, opens the delete dialog. A
     * running or queued download opens the cancel dialog. Anything else fetches fresh video data,
     * accepts only an HLS playlist, parses its variants and shows the options. The action is set
     * to Pending before the request so a second click cannot start another check.
     */
    fun onDownloadClick() {
        val itemId = itemId ?: return
        val data = _downloadItem.value

        // Either record counts. effectiveDownloadStatus can come from start-up or from the
        // DesktopDownloads callback, and _downloadItem comes from the progress flow.
        if (data?.status == DownloadStatus.COMPLETED || effectiveDownloadStatus == DownloadStatus.COMPLETED) {
            viewModelScope.launch {
                // The meta and stats are loaded before the flag is set, so the dialog opens with
                // current data.
                _download.value = downloadStore.getMeta(itemId)
                _storageInfo.value = downloadStore.getStats()
                _showDeleteDialog.value = true
            }
            return
        }
        if (data?.status == DownloadStatus.DOWNLOADING || data?.status == DownloadStatus.QUEUED) {
            viewModelScope.launch {
                _download.value = downloadStore.getMeta(itemId)
                _showCancelDialog.value = true
            }
            return
        }

        updateActions(VideoActionType.DOWNLOAD) { it.copy(isClickable = false, downloadStatus = DownloadState.Queued) }
        viewModelScope.launch {
            _isVerifying.value = true
            // Runs beside the video fetch so that reading the stats does not delay it.
            launch {
                _storageInfo.value = downloadStore.getStats()
            }
            // The device values are read again for this request rather than reused from loadVideo.
            val apiRequest = VideoRequest(
                id = itemId,
                p = DeviceSecurity.deviceId(),
                q = DeviceSecurity.componentData(),
                r = DeviceSecurity.authToken(),
                platform = currentPlatform().name,
            )
            val result = apiClient.fetchVideo(apiRequest)
            // Any non-success, error or not, ends the check and returns DOWNLOAD to Idle.
            if (result !is ApiResult.SuccessResult) {
                _isVerifying.value = false
                resetDownloadAction()
                return@launch
            }

            // A success without data or URL fails the check at the URL test below, unless the
            // student id is missing first.
            val videoContent = result.data?.data
            val url = videoContent?.url
            // There are two key sources. A key decrypted from keyId with the student id is
            // preferred over the key resolved from keyParts. If neither is present, encryptionKey
            // stays null and startDownload only closes the sheet and resets the action.
            val hexKey = videoContent?.keyParts?.let { DeviceSecurity.resolveKey(it) }
            // Without a student id the check ends here, before the URL is examined.
            val sid = studentId.value
                ?: preferenceProvider.get("student_id")
                ?: run { _isVerifying.value = false; resetDownloadAction(); return@launch }
            val decryptedKey = videoContent?.keyId?.let { XorStringCodec.xorEncode(it, sid) }

            // The check is case-insensitive, so a url ending in ".M3U8" passes, while one with
            // anything after the extension is rejected.
            if (url == null || !url.endsWith(".m3u8", ignoreCase = true)) {
                _isVerifying.value = false
                resetDownloadAction()
                return@launch
            }

            playlistUrl = url
            encryptionKey = decryptedKey ?: hexKey
            try {
                // Any parse failure resets the DOWNLOAD action so the user can try again.
                _downloadConfig.value = playlistParser.parse(url)
                // isVerifying is cleared on every exit, including the parse failure below.
                _isVerifying.value = false
                _showDownloadOptions.value = true
            } catch (e: Exception) {
                _isVerifying.value = false
                resetDownloadAction()
            }
        }
    }

    /**
     * onDownloadClick left DOWNLOAD as Queued, and closing the sheet without a choice undoes that.
     */
    fun dismissDownloadOptions() {
        _showDownloadOptions.value = false
        val downloadItem = _downloadItem.value
        // Keep the download action as it is while a download is running
        if (downloadItem?.status != DownloadStatus.DOWNLOADING) {
            resetDownloadAction()
        }
    }

    fun dismissDeleteDialog() {
        _showDeleteDialog.value = false
    }

    fun dismissCancelDialog() {
        _showCancelDialog.value = false
    }

    /**
     * Storage info is refreshed last so that it reflects the space just freed.
     */
    fun deleteDownload() {
        // The dialog closes at once, before the store deletes finish.
        val itemId = itemId ?: return
        _showDeleteDialog.value = false
        viewModelScope.launch {
            // Removes the meta, the file and the progress entry in this order, then forgets the
            // status. The next click then starts a new check instead of reopening the delete
            // dialog.
            downloadStore.deleteMeta(itemId)
            downloadStore.deleteFile(itemId)
            downloadedItemsProvider.removeDownload(itemId)
            effectiveDownloadStatus = null
            isOfflinePlayback = false
            _downloadItem.value = null
            _download.value = null
            resetDownloadAction()
            _storageInfo.value = downloadStore.getStats()
        }
    }

    fun startDownload(quality: VideoQuality) {
        _showDownloadOptions.value = false
        val key = encryptionKey ?: return resetDownloadAction()

        val sid = studentId.value ?: preferenceProvider.get("student_id")

        // The key from the check is encoded with the student id before it goes with the chosen
        // playlist URL to verifyPlaylist.
        val encodedKey = sid?.let {
            XorStringCodec.xorEncode(key, it)
        } ?: return resetDownloadAction()

        viewModelScope.launch {
            _isVerifying.value = true
            val result = apiClient.verifyPlaylist(quality.url, encodedKey)

            if (result is ApiResult.SuccessResult) {
                _isVerifying.value = false
                // The response's pv becomes the playlist id, and a missing pv is passed on as an
                // empty string.
                handlePlaylistVerificationSuccess(quality, result.data?.pv ?: "")
            } else if (result is ApiResult.ErrorResult) {
                _isVerifying.value = false
                resetDownloadAction()
            } else {
                // A failure that is not an ErrorResult clears isVerifying but leaves DOWNLOAD as
                // it is.
                _isVerifying.value = false
            }
        }
    }

    /**
     * The returned cancel callback is kept for cancelDownload, and observation begins only after
     * startDownload has returned it.
     */
    private fun handlePlaylistVerificationSuccess(quality: VideoQuality, playlistId: String) {
        val id = itemId ?: return

        val videoInfo = _uiState.value.dataInfo
        // This calls DownloadStore.startDownload, not the view model extension of the same name.
        // It passes the key unencoded, with the student id beside it.
        val key = encryptionKey ?: ""
        // If no student id is found now, nothing starts and DOWNLOAD stays as it is.
        val sid = studentId.value ?: preferenceProvider.get("student_id") ?: return

        viewModelScope.launch {
            cancelDownloadAction = downloadStore.startDownload(id, quality, videoInfo, playlistId, sid, key)
            observeDownload(id)
        }
    }

    /**
     * The progress observer is stopped before the item is marked FAILED, so that status change
     * never reaches the DOWNLOAD action. Local state is cleared at once, while the store cleanup
     * in the launched coroutine may still be running.
     */
    fun cancelDownload() {
        val id = itemId ?: return
        _showCancelDialog.value = false

        // The cancel callback runs at most once, because it is dropped right after being invoked.
        cancelDownloadAction?.invoke()
        cancelDownloadAction = null

        downloadObserverJob?.cancel()
        viewModelScope.launch {
            // FAILED is written before the meta and file are removed. The three calls run in this
            // order in one coroutine.
            downloadStore.saveProgress(id, DownloadStatus.FAILED)
            downloadStore.deleteMeta(id)
            downloadStore.deleteFile(id)
        }

        _downloadItem.value = null
        _download.value = null
        resetDownloadAction()
    }

    /**
     * Puts DOWNLOAD back to inactive, clickable and Idle after a failed check, a cancel or a
     * delete. With no DOWNLOAD action it changes nothing.
     */
    internal fun resetDownloadAction() {
        updateActions(VideoActionType.DOWNLOAD) {
            it.copy(isActive = false, isClickable = true, downloadStatus = DownloadState.Idle)
        }
    }

    /**
     * Reads the current value without suspending, and gives null when the list has no action of
     * that type.
     */
    private fun findAction(type: VideoActionType): VideoActionState? {
        return _uiState.value.actions.firstOrNull { it.type == type }
    }

    /**
     * The opt-in is needed for hexToByteArray. A blank url or an unrecognised type yields no media
     * source. For AES streams, keyParts wins and gives a raw byte key; otherwise the decrypted
     * keyId is passed as keyId under the enhanced key type.
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun buildMediaSource(videoContent: VideoContentData): ResolvedStream? {
        val url = videoContent.url?.takeIf { it.isNotBlank() } ?: return null
        val sourceType = videoContent.type?.let { MediaSourceType.fromValue(it) } ?: return null

        return when (sourceType) {
            // YOUTUBE, both MP4 types and unencrypted M3U8 carry only the url and type, with no
            // DRM config.
            MediaSourceType.YOUTUBE -> {
                ResolvedStream(url = url, type = sourceType)
            }
            MediaSourceType.URL_MP4, MediaSourceType.SARAL_STREAMING_MP4 -> {
                ResolvedStream(url = url, type = sourceType)
            }
            MediaSourceType.SARAL_STREAMING_M3U8_NO_ENCRYPTION -> {
                ResolvedStream(url = url, type = sourceType)
            }
            MediaSourceType.SARAL_STREAMING_M3U8_AES_ENCRYPTION -> {
                val keyParts = videoContent.keyParts
                if (keyParts != null) {
                    // A null from resolveKey leaves the DRM key null rather than failing here.
                    val decodedKey = DeviceSecurity.resolveKey(keyParts)
                    val drm = DrmConfig(
                        aesByteArray = decodedKey?.hexToByteArray(),
                        drmType = DrmType.SARAL_AES_128
                    )
                    ResolvedStream(url = url, type = sourceType, drmConfig = drm)
                } else {
                    // Here the stored student id is read before the flow's value, the reverse of
                    // the other readers. A missing keyId or student id leaves keyId null in the
                    // config.
                    val keyId = videoContent.keyId
                    val decryptedKeyId = keyId?.let {
                        (preferenceProvider.get("student_id") ?: studentId.value)?.let { sid -> XorStringCodec.xorEncode(it, sid) }
                    }
                    val drm = DrmConfig(keyId = decryptedKeyId, drmType = DrmType.SARAL_AES_128_ENHANCED)
                    ResolvedStream(url = url, type = sourceType, drmConfig = drm)
                }
            }
            else -> null
        }
    }

    /**
     * The chapterId argument is passed unchanged to every node, whatever the item's own parent.
     * It becomes the prefix of the expansion key "chapterId:itemId". Each node scans the whole list
     * for its children, and items must form a tree, since a cycle in parentId links would recurse
     * without end.
     */
    private fun buildChapterNode(
        allItems: List<ChapterItem>,
        chapterId: String,
        item: ChapterItem,
        depth: Int
    ): ChapterItemNode {
        // Children sort by order, so orders 3, 1, 2 list as 1, 2, 3. sortedBy is stable, so equal
        // orders keep list order. Depth is 0 for roots and rises by one per level.
        val children = allItems
            .filter { it.parentItemId == item.id }
            .sortedBy { it.order }
            .map { buildChapterNode(allItems, chapterId, it, depth + 1) }
        // isExpanded is true only when isExpandedByDefault is exactly true; null counts as false.
        return ChapterItemNode(
            item = item,
            chapterId = chapterId,
            level = depth,
            isExpanded = item.isExpandedByDefault == true,
            children = children
        )
    }

    /**
     * Builds the chapter tree: items without a parent are the roots, their
     * descendants are nested below them.
     */
    internal fun buildChapterTree(
        allItems: List<ChapterItem>,
        chapterId: String
    ): List<ChapterItemNode> {
        // Only items with a null or empty parentId start a branch. An item whose parentId names an
        // id that is not in the list is never reached and does not appear in the tree.
        if (allItems.isEmpty()) return emptyList()

        // Root nodes are those without a parent relationship
        val roots = allItems
            .filter { it.parentItemId.isNullOrEmpty() }
            .sortedBy { it.order }

        return roots.map { buildChapterNode(allItems, chapterId, it, 0) }
    }

    /**
     * Returns a depth-first flat list. The Boolean is whether that node is expanded, not whether
     * it is shown. Top-level nodes are always listed, and the children of a collapsed node are
     * left out entirely.
     */
    fun getVisibleChapters(): List<Pair<ChapterItemNode, Boolean>> {
        // Both values are read once, so the list reflects the tree and the expansion set at the
        // moment of the call.
        val chapterItems = _uiState.value.chapterItems
        val expandedItems = _uiState.value.expandedItems
        val result = ArrayList<Pair<ChapterItemNode, Boolean>>()

        // Children are only listed while their parent is expanded.
        fun addVisible(expandedKeys: Set<String>, out: MutableList<Pair<ChapterItemNode, Boolean>>, nodes: List<ChapterItemNode>) {
            // For example, roots A and B with A expanded and a child A1 give A, A1, B. With A
            // collapsed they give A, B.
            nodes.forEach { node ->
                val isExpanded = expandedKeys.contains(node.chapterId + ":" + node.item.id)
                out.add(Pair(node, isExpanded))
                if (isExpanded && node.children.isNotEmpty()) {
                    addVisible(expandedKeys, out, node.children)
                }
            }
        }
        addVisible(
            expandedKeys = expandedItems,
            out = result,
            nodes = chapterItems,
        )
        return result
    }

    fun toggleChapter(chapterId: String, itemId: String) {
        // This must match the key built in getVisibleChapters; for example, chapterId "p" and
        // itemId "7" give "p:7". A copy of the set is modified, so the state receives a new set
        // rather than a changed one.
        val id = "$chapterId:$itemId"
        val currentExpanded = _uiState.value.expandedItems.toMutableSet()
        if (currentExpanded.contains(id)) {
            currentExpanded.remove(id)
        } else {
            currentExpanded.add(id)
        }

        _uiState.update {
            it.copy(
                expandedItems = currentExpanded
            )
        }
    }

    fun openChapterItem(
        videoId: String,
        parentLabel: String,
        itemId: String?,
        contentType: String?
    ) {
        val type = ContentType.fromValue(contentType)

        viewModelScope.launch {
            // Only notes go to the reader; every other type fetches playback info into videoData.
            if (type == ContentType.NOTE) {
                // loadNote launches its own coroutine, so this call returns at once.
                loadNote(videoId)
            } else {
                // No request is made here. The ids, the label and the mapped type are only
                // published for whatever observes videoData.
                _videoData.value = PlaybackInfo(videoId, parentLabel, itemId, type)
            }
        }
    }

    /**
     * Reader state is replaced at each step rather than merged, so a new load drops any earlier
     * PDF bytes and error.
     */
    private fun loadNote(noteId: String) {
        viewModelScope.launch {
            _readerState.update { NoteContentState(isLoading = true) }

            val apiRequest = NoteRequest(
                id = noteId,
                p = DeviceSecurity.deviceId(),
                q = DeviceSecurity.componentData(),
                r = DeviceSecurity.authToken(),
                platform = currentPlatform().name
            )

            // The device values are read fresh for this request too.
            val result = apiClient.fetchNote(apiRequest)

            if (result !is ApiResult.SuccessResult) {
                if (result is ApiResult.ErrorResult) {
                    _readerState.update { NoteContentState(error = result.errorMessage ?: "Failed to access content") }
                    return@launch
                }
                // A failure that is not an ErrorResult leaves an empty reader, neither loading nor
                // showing an error.
                _readerState.update { NoteContentState() }
                return@launch
            }

            // The note's URL is taken from tertiaryText, and its password from sixthText after
            // xorEncode with the student id.
            val noteUrl = result.data?.data?.tertiaryText
            if (noteUrl.isNullOrEmpty()) {
                // A success without a URL is shown as an access failure.
                _readerState.update { NoteContentState(error = "Failed to get access") }
                return@launch
            }

            try {
                // A missing student id and a missing sixthText both end as "Failed to load note".
                val sid = studentId.value
                    ?: preferenceProvider.get("student_id")
                    ?: return@launch _readerState.update { NoteContentState(error = "Failed to load note") }
                // The assertions cannot fail here, because noteUrl came from the same data and was
                // not empty.
                val password = result.data!!.data!!.sixthText?.let { XorStringCodec.xorEncode(it, sid) }
                    ?: return@launch _readerState.update { NoteContentState(error = "Failed to load note") }
                try {
                    val bytes = apiClient.fetchBytes(noteUrl)
                    // Bytes and password are set together, so the reader never holds one without
                    // the other.
                    _readerState.update { NoteContentState(pdfBytes = bytes, userPassword = password) }
                } catch (e: Exception) {
                    _readerState.update { NoteContentState(error = "Failed to load PDF") }
                    // Only a failed byte fetch also puts an error on the video screen. Every other
                    // failure stays in the reader.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(title = "Error", message = "Failed to load PDF")
                        )
                    }
                }
            } catch (e: Exception) {
                // The outer catch covers the student id and password steps, while a failed byte
                // fetch is handled by the inner one.
                _readerState.update { NoteContentState(error = "Failed to load note") }
            }
        }
    }

    /**
     * Resets the item published by openChapterItem.
     */
    fun clearVideoData() {
        _videoData.value = null
    }

    /**
     * Stops the progress subscription and any chapter fetch before the base class clears.
     */
    override fun onCleared() {
        downloadObserverJob?.cancel()
        chapterLoadJob?.cancel()
        super.onCleared()
    }
}
