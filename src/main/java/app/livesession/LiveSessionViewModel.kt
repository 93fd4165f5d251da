/*
 * Drives a dashboard that shows home content with live Zoom classes and tests. It loads the home
 * content, merges live-test and Zoom sections into it, keeps both fresh through polling and
 * through events from a live connection, and emits one-shot navigation actions. All screen state
 * lives in one MutableStateFlow of DashboardUiState, and every writer changes it through update
 * and copy. Each successful home fetch chains into loadLiveTests, which does nothing until
 * homeContent is non-null. Zoom join and leave reports rely on currentSession, which
 * startZoomSession sets and a LEFT or FAILED status clears.
 */
package app.livesession

import app.nav.NavAction
import app.nav.NavRoute
import app.network3.LiveStreamClient
import app.network3.LiveTestsFetcher
import app.network3.ConnectionState
import app.network3.StudentApiClient
import app.result.ApiResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.ZoomStatus
import com.selvario.models.ErrorData
import com.selvario.models.HomeContent
import com.selvario.models.HomeItemType
import com.selvario.models.ItemType
import com.selvario.models.LiveTestsResponse
import com.selvario.models.toSessionInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

@OptIn(ExperimentalTime::class)
class LiveSessionViewModel(
    private val sessionRepository: StudentApiClient,
    private val liveTestsFetcher: LiveTestsFetcher,
    private val connectionMonitor: LiveStreamClient,
) : ViewModel() {

    /**
     * Channel() has rendezvous capacity, so each send suspends until a collector takes the event,
     * and each event reaches only one collector of uiEventFlow.
     */
    private val uiEvents             = Channel<NavAction>()
    val uiEventFlow: Flow<NavAction> = uiEvents.receiveAsFlow()

    /**
     * Carries the SessionInfo needed to open a Zoom meeting and is sent only after a successful
     * signature fetch in startZoomSession.
     */
    private val navigationEvents             = Channel<SessionInfo>()
    val navigationFlow: Flow<SessionInfo> =
        navigationEvents.receiveAsFlow()

    /**
     * update applies its lambda atomically against the latest value, so coroutines that change
     * different fields concurrently do not overwrite each other.
     */
    private val mutableState = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState>           = mutableState.asStateFlow()

        // Tracks the active Zoom session
        private var currentSession: ZoomSession? = null

        // Whether the live connection is currently up
        private var joined: Boolean = false

        // Pending random-delay refresh — held here so overlapping refreshes are skipped
        private var pendingRefreshJob: Job? = null

        // Timestamp (ms) of the last live-tests load
        private var lastUpdateMillis = 0L

    /**
     * loadContent starts the first home fetch, the polling loop waits a full interval before its
     * first load, and the event collector runs until viewModelScope is cancelled.
     */
    init {
        loadContent()
        startPolling()
        viewModelScope.launch { observeConnectionEvents() }
    }

    fun loadLiveTests() {
        val current = mutableState.value
        // Without home content there is nothing to merge Zoom sections into, so polls and events
        // that arrive before the first home load are skipped.
        if (current.homeContent == null) return

        viewModelScope.launch {
            val r = liveTestsFetcher.fetchLiveTests()
            // Any result other than SuccessResult is dropped silently, which keeps the old live
            // tests and leaves lastUpdateMillis unchanged.
            val data = (r as? ApiResult.SuccessResult)?.data ?: return@launch
            val now = Clock.System.now().toEpochMilliseconds()
            // This is updated only on success and is read by the Connected handler to skip a
            // refresh within 10 s of the last load.
            lastUpdateMillis = now

            // The merge reads s.homeContent inside update rather than the snapshot taken above, so
            // home content replaced during the fetch is what gets merged. The offset is server
            // time minus local time: a serverTime of 1_000_500 with now at 1_000_000 gives 500,
            // and a serverTime of 0 or less keeps the previous offset. For a duplicate wrapperId
            // the last entry wins.
            mutableState.update { s ->
                s.copy(
                    homeContent  = s.homeContent?.let { mergeZoomSections(it, data) },
                    liveTests    = data.data.associate { it.wrapperId to it.tests },
                    clockOffsetMs = if (data.serverTime > 0) data.serverTime - now else s.clockOffsetMs,
                )
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // MERGE ZOOM SECTIONS INTO HOME CONTENT
    // ════════════════════════════════════════════════════════════════════════
    private fun mergeZoomSections(
        current:  List<HomeContent>,
        response: LiveTestsResponse,
    ): List<HomeContent> {
        // With no Zoom sections the list is returned unchanged, even if sectionOrder names
        // sections.
        if (response.zoom.isEmpty()) return current

        // associateBy keeps the last entry for a duplicate key, and current items with a null id
        // cannot be matched by sectionOrder.
        val byId     =  response.zoom.associateBy { it.sectionId }
        val existing =  current.filter { it.id != null }.associateBy { it.id!! }
        val result   = mutableListOf<HomeContent>()

        // The output follows sectionOrder. A Zoom section with at least one non-empty zoom list
        // replaces zoomWrapper on the existing item, or creates a new ZOOM item. A Zoom section
        // whose lists are all empty is dropped, along with any existing item. An id absent from
        // the Zoom sections keeps its existing item unchanged. An id in neither list produces
        // nothing.
        for (sectionId in response.sectionOrder) {
            val section  = byId[sectionId]
            val existing = existing[sectionId]
            if (section != null) {
                // Synthesize or update the HomeContent from the Zoom section
                if (section.zoomWrapper.any { !it.zoom.isNullOrEmpty() }) {
                    val base = existing ?: HomeContent(
                        id    = sectionId,
                        type  = "ZOOM",
                    )
                    result += base.copy(zoomWrapper = section.zoomWrapper)
                }
            } else {
                // Keep existing un-updated section
                if (existing != null) result += existing
            }
        }

        // Carry over any sections missing from sectionOrder
        result += current.filter { it.id == null || it.id !in response.sectionOrder }

        // Example: current holds A and B, sectionOrder is B then Z, and Z has classes; B is kept,
        // Z is created, and A is appended, giving B, Z, A. Items with a null id always end up
        // after the ordered ones.
        return result
    }


    private fun startPolling() {
        viewModelScope.launch {
            while (true) {
                // The interval is read on every pass: 5 minutes while the connection is joined and
                // 1 minute otherwise, so a connection change takes effect after the delay already
                // running.
                delay(if (joined) 300_000L else 60_000L)
                loadLiveTests()
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // SCHEDULE RANDOM-DELAY REFRESH  (dedup-guarded)
    //
    // Only launches a new coroutine if no job is currently active.
    // ════════════════════════════════════════════════════════════════════════
    private fun scheduleRandomRefresh() {
        // This guard dedupes only random refreshes; polling and loadHomeContent still call
        // loadLiveTests independently.
        if (pendingRefreshJob?.isActive == true) return
        pendingRefreshJob = viewModelScope.launch {
            // The upper bound of nextLong is exclusive, so the delay is 0 to 3000 ms inclusive.
            delay(Random.nextLong(0, 3001))
            loadLiveTests()
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // LOAD HOME CONTENT  (home socket path — random 0-3000 ms delay)
    // ════════════════════════════════════════════════════════════════════════
    private fun loadHomeContent() {
        // Unlike loadContent, this path does not touch isLoading or errorMessage, and a failure or
        // missing homeContent keeps the previous content silently. Several home events each launch
        // their own fetch.
        viewModelScope.launch {
            delay(Random.nextLong(0, 3001))

            val r = sessionRepository.fetchHome()
            val wrapper = (r as? ApiResult.SuccessResult)?.data ?: return@launch
            val home    = wrapper.data?.homeContent ?: return@launch

            mutableState.update { it.copy(homeContent = home) }
            loadLiveTests()
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // WEBSOCKET EVENT COLLECTOR
    //
    // Collects events from connectionMonitor.events() and acts on them:
    //
    //   Connected    → set joined=true, check if 10s elapsed → random refresh
    //   Changed
    //     kinds contains "home"  → loadHomeContent()   (0-3 s delay)
    //     else                   → scheduleRandomRefresh()
    //   Disconnected → set joined=false
    // ════════════════════════════════════════════════════════════════════════
    suspend fun observeConnectionEvents() {
        // The finally block resets joined when collection ends, fails or is cancelled, so polling
        // falls back to the 1-minute interval.
        try {
            connectionMonitor.events().collect { event ->
                    when (event) {
                        ConnectionState.Connected -> {
                            joined = true
                            val now = Clock.System.now().toEpochMilliseconds()
                            // lastUpdateMillis starts at 0, so a connection before any successful
                            // live-test load always schedules a refresh. If the last load was 8 s
                            // ago, 8000 is not above 10000 and nothing is scheduled.
                            val elapsed = now - lastUpdateMillis
                            if (elapsed > 10_000L) {
                                scheduleRandomRefresh()
                            }
                        }
                        is ConnectionState.Changed -> {
                            // A change that lists "home" refetches the whole home content, which
                            // then reloads live tests. Any other change refreshes only the live
                            // tests.
                            if ("home" in event.kinds) {
                                loadHomeContent()   // home → 0-3 s delay, full fetch
                            } else {
                                scheduleRandomRefresh()
                            }
                        }
                        ConnectionState.Disconnected -> {
                            joined = false
                        }
                    }
            }
        } finally {
            joined = false
        }
    }
    /**
     * On success homeContent is assigned even when the wrapper holds none, which clears earlier
     * content, and the follow-up loadLiveTests then returns early. Result types other than success
     * and error only end the loading state.
     */
    fun loadContent() {
        viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = sessionRepository.fetchHome()) {

                is ApiResult.SuccessResult -> {
                    val outerWrapper = result.data
                    val home =  outerWrapper?.data?.homeContent
                    mutableState.update {
                        it.copy(
                            isLoading    = false,
                            errorMessage = null,
                            homeContent  = home,
                        )
                    }
                    loadLiveTests()
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            isLoading    = false,
                            errorMessage = ErrorData(result.title, result.errorMessage ?: "Failed to load content")
                        )
                    }
                }
                else -> {
                    mutableState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * This mirrors loadContent but drives isRefreshing instead of isLoading, so a refresh never
     * shows the initial loading state.
     */
    fun refreshContent() {
        viewModelScope.launch {
            mutableState.update { it.copy(errorMessage = null, isRefreshing = true) }
            when (val result = sessionRepository.fetchHome()) {
                is ApiResult.SuccessResult -> {
                    val outerWrapper = result.data
                    val home = outerWrapper?.data?.homeContent
                    mutableState.update { it.copy(errorMessage = null, homeContent = home, isRefreshing = false) }
                    loadLiveTests()
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(errorMessage = ErrorData(result.title, result.errorMessage ?: "Failed to refresh content"), isRefreshing = false)
                    }
                }
                else -> {
                    mutableState.update { it.copy(isRefreshing = false) }
                }
            }
        }
    }

    // Course
    fun openCourseDetail(sectionId: String) {
        viewModelScope.launch {
            // The send runs inside launch because it suspends until the navigation collector
            // receives it.
            uiEvents.send(NavAction.NavigateWithData(route = NavRoute.COURSE_DETAIL, data = sectionId))
        }
    }


    // Category
    fun openCategoryCourse(categoryTitle: String, categoryId: String) {
        viewModelScope.launch {
            // The title is cut to 45 characters, and a blank title becomes "Category". An empty
            // name from handleLinkAction therefore arrives as "Category".
            val params = mapOf(
                "id" to categoryId,
                "title" to categoryTitle.take(45).ifBlank { "Category" }
            )
            uiEvents.send(NavAction.NavigateWithParams(route = NavRoute.CATEGORY_COURSE, params = params))
        }
    }

    // Free Notes

    fun openPdfViewer(pdfName: String, pdfLink: String) {
        viewModelScope.launch {
            // The PDF link travels under the "id" key.
            val params = mapOf(
                "id" to pdfLink,
                "title" to pdfName.take(45).ifBlank { "Note" }
            )
            uiEvents.send(NavAction.NavigateWithParams(
                route  = NavRoute.PDF_VIEWER,
                params = params
            ))
        }
    }

    fun trackSectionClick(
        sectionId: String,
        sectionName: String,
        imageUrl: String,
        description: String,
        type : HomeItemType,
        categoryId: String
    ) {
        viewModelScope.launch {
            when (type){
                // Only the title is truncated. ifBlank { "" } turns whitespace-only values into
                // empty strings. Types other than COURSE and CATEGORY send nothing.
                HomeItemType.COURSE -> uiEvents.send(
                    NavAction.NavigateWithParams(
                        route = NavRoute.SECTION_COURSE,
                        params = mapOf(
                            "id" to sectionId,
                            "title" to sectionName.take(45).ifBlank { "" },
                            "desc"  to description.ifBlank { "" },
                            "url"  to imageUrl.ifBlank { "" },
                        )
                    )
                )

                HomeItemType.CATEGORY -> uiEvents.send(
                    NavAction.NavigateWithData(
                        route = NavRoute.SECTION_CATEGORY,
                        data = categoryId
                    )
                )
                else ->{}
            }
        }
    }


    // Video
    fun openVideo(videoId: String) {
        viewModelScope.launch {
            uiEvents.send(NavAction.NavigateWithData(route = NavRoute.VIDEO_PLAY, data = videoId))
        }
    }

    // External link
    fun openExternalLink(url: String) {
        viewModelScope.launch {
            uiEvents.send(NavAction.NavigateWithData(route = NavRoute.EXTERNAL_LINK, data = url))
        }
    }

    // Unified LINK item action handler
    fun handleLinkAction(type: ItemType, id: String?, categoryTitle: String?) {
        // A null id sends nothing. Each open function launches its own coroutine, so this outer
        // launch only dispatches. A null categoryTitle becomes "" here.
        viewModelScope.launch {
            when (type) {
                ItemType.LINK,
                ItemType.EXTERNAL_LINK -> id?.let { openExternalLink(it) }

                ItemType.COURSE        -> id?.let { openCourseDetail(it) }

                ItemType.CATEGORY      -> id?.let { openCategoryCourse(categoryTitle ?: "", it) }

                else                   -> {}
            }
        }
    }

    // Error
    fun clearState() {
        // Only the error is cleared; content and the loading flags stay as they are.
        mutableState.update { it.copy(errorMessage = null) }
    }
    fun showError(message: String) {
        mutableState.update { it.copy(errorMessage = ErrorData("Error", message)) }
    }

    // Zoom session lifecycle
    fun startZoomSession(meetingId: String) {
        // Returns at once while isZoomLoading is true, whether a signature request or
        // updateJoinState set it.
        if (mutableState.value.isZoomLoading) return
        viewModelScope.launch {
            // Already in a session — just reopen the SDK sheet
            if (currentSession?.collectionId == meetingId) {
                uiEvents.send(NavAction.NavigateWithData(NavRoute.REOPEN_ZOOM, ""))
                return@launch
            }
            mutableState.update { it.copy(isZoomLoading = true) }
            when (val result = sessionRepository.fetchZoomSignature(meetingId)) {
                is ApiResult.SuccessResult -> {
                    val response = result.data?.data
                    // Both signature and meetingId are required. A missing meetingDbId or
                    // reservationId becomes "". currentSession is stored before navigating so that
                    // a later JOINED status can report it.
                    if (response?.signature != null && response.meetingId != null) {
                        val meetingDbId =  response.meetingDbId ?: ""
                        val reservationId =  response.reservationId ?: ""

                        currentSession = ZoomSession(
                            meetingDbId    = meetingDbId,
                            collectionId   = meetingId,
                            reservationId  = reservationId,
                        )
                        mutableState.update { it.copy(isZoomLoading = false) }

                        val sessionInfo =  response.toSessionInfo()
                        // This suspends until a collector of navigationFlow takes the session
                        // info.
                        navigationEvents.send(sessionInfo)
                    } else {
                        mutableState.update {
                            it.copy(
                                errorMessage  = ErrorData("Error", "Could not start the class"),
                                isZoomLoading = false,
                            )
                        }
                    }
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            errorMessage  = ErrorData(result.title, result.errorMessage ?: "Failed"),
                            isZoomLoading = false,
                        )
                    }
                }
                else -> mutableState.update { it.copy(isZoomLoading = false) }
            }
        }
    }

    /**
     * JOINED reports the join to the backend using the stored ids. LEFT or FAILED reports the
     * leave and then clears the session. The session is captured in the lambda before it is
     * nulled, so the launched leave call still has its ids. Without a stored session nothing is
     * reported, and the results of both calls are ignored.
     */
    fun onSessionStatusChanged(status: ZoomStatus) {
        when (status) {
            ZoomStatus.JOINED -> {
                updateJoinState(isJoining = false)
                currentSession?.let { session ->

                    viewModelScope.launch {
                        sessionRepository.joinZoom(
                            meetingDbId    = session.meetingDbId,
                            collectionId = session.collectionId,
                            reservationId  = session.reservationId,
                        )
                    }
                }
            }
            ZoomStatus.LEFT, ZoomStatus.FAILED  -> {
                updateJoinState(isJoining = false)
                currentSession?.let { session ->

                    viewModelScope.launch {
                        sessionRepository.leaveZoom(
                            meetingDbId    = session.meetingDbId,
                            collectionId = session.collectionId,
                        )
                    }
                }
                currentSession = null
            }
            else -> Unit
        }
    }

    fun updateJoinState(isJoining: Boolean) {
        // isZoomLoading also gates startZoomSession, so setting it to true blocks new starts.
        mutableState.update { it.copy(isZoomLoading = isJoining) }
    }

    fun clearCurrentSession() {
        // The session is dropped without a leaveZoom report, unlike a LEFT or FAILED status.
        currentSession = null
    }
}
