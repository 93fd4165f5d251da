/*
 * Collects analytics events and screen-view timings in memory, moves them into an EventStore and
 * uploads the stored events in batches through TrackEventSender. Recording calls return at once
 * and do their work in coroutines on the tracker's scope. mutex guards the in-memory buffer and
 * the open screen entries, while storeMutex keeps store writes apart from each load, upload and
 * drop. Events go from trackEvent or screen records into pendingEvents, then persistPendingEvents
 * appends them to the store and sendBatch uploads what the store holds. start runs the first
 * upload and begins the once-a-minute loop.
 */
package analytics.events

import app.network.TrackEventSender
import app.result.ApiResult
import app.storage.Clock
import app.storage.EventStore
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.LoginMethod
import com.selvario.models.PendingScreenEvent
import com.selvario.models.TrackEventRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ScreenEventTracker(
    private val store: EventStore,
    private val uploader: TrackEventSender
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. SessionViewModel's last flush
     * runs here too, since its own scope is already cancelled by then.
     */
    val scope = CoroutineScope(
        SupervisorJob().plus(Dispatchers.IO)
    )

    /**
     * Guards pendingEvents and screenEntries, and is also taken by persistPendingEvents and
     * flushScreens.
     */
    private val mutex = Mutex()

    /**
     * Held while the store is written and while a batch is loaded, uploaded and dropped, so two
     * uploads never send the same events and a drop never removes events appended meanwhile.
     */
    private val storeMutex = Mutex()

    private val pendingEvents = mutableListOf<TrackEventRequest>()

    /**
     * Holds one open entry per screen, keyed by screen, until it is closed into a SCREEN_VIEW
     * event.
     */
    private val screenEntries = mutableMapOf<AppScreen, PendingScreenEvent>()

    /**
     * Fixed for the tracker's lifetime and stamped on every event it builds.
     */
    val sessionId: String = TokenGenerator.generateId()

    private var flushJob: Job? = null

    /**
     * Makes start run only once. stop does not reset it, so the loop is restarted through
     * startTimerIfIdle.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        // Uploads events already in the store first, then begins the timer.
        scope.launch {
            sendBatch()
            startFlushLoop()
        }
    }

    /**
     * Cancels only the timer. Buffered events stay in memory until the next persist.
     */
    fun stop() {
        flushJob?.cancel()
        flushJob = null
    }

    /**
     * Does nothing while a loop is still running, so it never restarts a live timer.
     */
    fun startTimerIfIdle() {
        if (flushJob?.isActive == true) return
        startFlushLoop()
    }

    /**
     * Once the scope is cancelled, later launches on it do not run, so recording calls after close
     * are dropped.
     */
    fun close() {
        scope.cancel()
    }

    fun recordScreen(
        screen: AppScreen,
        courseId: String?,
        videoId: String?,
        noteId: String?,
        packageId: String?
    ) {
        scope.launch {
            mutex.withLock {
                // If the screen was recorded at 1000 ms and again at 4000 ms, the old entry
                // becomes a SCREEN_VIEW with durationMs 3000 before it is replaced.
                val previous = screenEntries[screen]
                if (previous != null) {
                    buildScreenViewEvent(previous)
                }

                screenEntries[screen] = PendingScreenEvent(
                    screen,
                    Clock.currentTimeMillis(),
                    sessionId,
                    courseId,
                    videoId,
                    noteId,
                    packageId
                )
            }
        }
    }

    fun trackEvent(
        analyticsEvent: AnalyticsEvent,
        loginMethod: LoginMethod,
        isSuccess: Boolean,
        screen: AppScreen?,
        eventData: String?
    ) {
        val eventName = analyticsEvent.label
        // Used as eventData only when the caller passes null.
        val event = loginMethod.value

        enqueue(
            TrackEventRequest(
                eventType = eventName,
                isSuccess = isSuccess,
                eventData = eventData ?: event,
                pageUrl = screen?.route,
                sessionId = sessionId
            )
        )
    }

    fun removeScreen(screen: AppScreen) {
        scope.launch {
            mutex.withLock {
                // Does nothing for a screen that has no open entry.
                screenEntries.remove(screen)?.let { buildScreenViewEvent(it) }
            }
        }
    }

    private fun enqueue(event: TrackEventRequest) {
        scope.launch {
            mutex.withLock {
                pendingEvents.add(event)

                // Persist early once the in-memory buffer grows large.
                if (pendingEvents.size >= 200) {
                    // Launched separately because persistPendingEvents takes the same mutex, which is
                    // not reentrant; calling it inline inside withLock would suspend forever.
                    scope.launch { persistPendingEvents() }
                }
            }
        }
    }

    /**
     * Callers must hold mutex because this appends to pendingEvents. The duration runs up to the
     * moment the entry is closed.
     */
    private fun buildScreenViewEvent(entry: PendingScreenEvent) {
        val durationMs = Clock.currentTimeMillis() - entry.startEpochMs

        pendingEvents.add(
            TrackEventRequest(
                eventType = "SCREEN_VIEW",
                pageUrl = entry.screen.route,
                pageTitle = entry.screen.route,
                courseId = entry.courseId,
                videoId = entry.videoId,
                noteId = entry.noteId,
                packageId = entry.packageId,
                sessionId = entry.sessionId,
                durationMs = durationMs
            )
        )
    }

    suspend fun flushScreens() {
        mutex.withLock {
            // Copied first so that every open screen is closed with a duration ending now.
            screenEntries.values.toList().forEach {
                buildScreenViewEvent(it)
            }
            screenEntries.clear()
        }

        // Persists before sending so the screen views just built are in the store when the batch
        // is loaded.
        persistPendingEvents()
        sendBatch()
    }

    private suspend fun persistPendingEvents() {
        val eventsToPersist = mutex.withLock {
            // Snapshot and clear under the lock, so events added later stay for the next persist.
            pendingEvents.toList().also { pendingEvents.clear() }
        }

        if (eventsToPersist.isEmpty()) return
        storeMutex.withLock { store.appendEvents(eventsToPersist) }
    }

    suspend fun sendBatch() {
        storeMutex.withLock {
            val events = store.loadEvents()
            if (events.isEmpty()) return

            // On success it drops as many events as it loaded. Any other result keeps them stored
            // for the next attempt.
            when (uploader.sendBatch(events)) {
                is ApiResult.SuccessResult -> store.dropEvents(events.size)
                else -> {}
            }
        }
    }

    private fun startFlushLoop() {
        // Cancelling the old job keeps at most one loop running.
        flushJob?.cancel()

        // Persist and upload once a minute.
        flushJob = scope.launch {
            while (true) {
                // The delay comes first, so the first timed persist happens a minute after the
                // loop starts.
                delay(60_000L)
                persistPendingEvents()
                sendBatch()
            }
        }
    }
}
