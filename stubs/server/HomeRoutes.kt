/*
 * Stand-in for the API server's home area: home content, live classes (Zoom meetings) and live
 * tests by their times, the live event stream, in-app messages, the notifications inbox and the
 * update check. Seeded from stubs/data/home.json; times there are minutes from the server's start.
 * The Zoom client is a host program and is not rebuilt: this only hands out the meeting data, an
 * SDK signature (HS256 JWT) and the web client URL to open.
 */
package stubs

import com.selvario.models.AppUpdateInfo
import com.selvario.models.AppUpdateResponse
import com.selvario.models.DefaultSuccessWrapper
import com.selvario.models.ErrorWrapper
import com.selvario.models.HomeContent
import com.selvario.models.HomeResponse
import com.selvario.models.HomeResponseWrapper
import com.selvario.models.InAppMessage
import com.selvario.models.InAppMessageEventRequest
import com.selvario.models.InAppMessagesResponse
import com.selvario.models.LiveTestCard
import com.selvario.models.LiveTestWrapperCards
import com.selvario.models.LiveTestsResponse
import com.selvario.models.LiveZoomSection
import com.selvario.models.NotificationItem
import com.selvario.models.NotificationListResponse
import com.selvario.models.NotificationOpenData
import com.selvario.models.NotificationOpenRequest
import com.selvario.models.NotificationOpenResponse
import com.selvario.models.NotificationUnreadCountResponse
import com.selvario.models.UserDetail
import com.selvario.models.ZoomData
import com.selvario.models.ZoomResponseWrapper
import com.selvario.models.ZoomSignatureResponse
import com.selvario.models.ZoomSignatureResponseWrapper
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.sse.SSEServerContent
import io.ktor.sse.ServerSentEvent
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable

@Serializable
class ZoomSessionSeed(
    val id: String, val sectionId: String, val meetingDbId: String, val meetingNumber: String, val password: String,
    val title: String, val instructor: String? = null, val courseId: String? = null, val alternativeWay: Boolean = false,
    val startsInMinutes: Long, val durationMinutes: Long,
)

@Serializable
class LiveTestSeed(val wrapperId: String, val test: LiveTestCard, val startsInMinutes: Long, val durationMinutes: Long)

@Serializable
class InAppSeed(val message: InAppMessage, val platforms: List<String>)

@Serializable
class UpdateSeed(
    val latestVersion: String, val latestVersionCode: Long, val minimumVersion: String, val minimumVersionCode: Long,
    val title: String = "", val message: String = "", val releaseNotes: List<String> = emptyList(), val storeUrl: String? = null,
)

@Serializable
class HomeSeed(
    val sdkKey: String, val sdkSecret: String,
    val home: List<HomeContent>, val zoomSessions: List<ZoomSessionSeed>, val liveTests: List<LiveTestSeed>,
    val inAppMessages: List<InAppSeed>, val notifications: List<NotificationOpenData>, val updates: Map<String, UpdateSeed>,
)

class Reservation(val id: String, val studentId: String, val sessionId: String)

/** The home area's state, one per stand-in server. */
class HomeState(val seed: HomeSeed) {
    private val startedAt = System.currentTimeMillis()
    /** Home content; setting it counts as a "home" change on the event stream. */
    @Volatile var home: List<HomeContent> = seed.home
        set(value) { field = value; homeVersion++ }
    @Volatile var homeVersion = 0
        private set
    /** session id → start time (ms); tests may move a session. */
    val sessionStart = ConcurrentHashMap(seed.zoomSessions.associate { it.id to startedAt + it.startsInMinutes * 60_000 })
    val reservations = ConcurrentHashMap<String, Reservation>()
    /** student id → session id → "joined" | "left" */
    val attendance = ConcurrentHashMap<String, MutableMap<String, String>>()
    /** student id → message id → events in order */
    val inAppEvents = ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>>()
    /** student id → ids of the notifications read */
    val readNotifications = ConcurrentHashMap<String, MutableSet<String>>()
    val updates = ConcurrentHashMap(seed.updates)

    fun sessionPhase(s: ZoomSessionSeed, now: Long = System.currentTimeMillis()): String {
        val start = sessionStart.getValue(s.id)
        return when {
            now < start - JOIN_EARLY_MS -> "upcoming"
            now < start + s.durationMinutes * 60_000 -> "live"
            else -> "ended"
        }
    }

    fun testCard(t: LiveTestSeed, now: Long = System.currentTimeMillis()): LiveTestCard {
        val start = startedAt + t.startsInMinutes * 60_000
        val end = start + t.durationMinutes * 60_000
        val state = if (now < start) "upcoming" else if (now < end) "live" else "ended"
        return t.test.copy(startDate = start, endDate = end, durationSeconds = t.durationMinutes * 60, state = state)
    }

    /** The zoom sections with the classes that have not ended, by section. */
    fun zoomSections(): List<LiveZoomSection> = seed.zoomSessions.groupBy { it.sectionId }.map { (sectionId, sessions) ->
        val zoom = sessions.filter { sessionPhase(it) != "ended" }.map {
            ZoomData(
                id = it.id, meetingId = it.meetingNumber, title = it.title, instructor = it.instructor,
                alternativeWay = it.alternativeWay, isLive = sessionPhase(it) == "live",
                startTime = java.time.Instant.ofEpochMilli(sessionStart.getValue(it.id)).toString(),
            )
        }
        LiveZoomSection(sectionId, listOf(ZoomResponseWrapper(zoom = zoom)))
    }

    /** What each kind of the live stream looks like now; a difference is a change. */
    fun fingerprint(): Map<String, Any> = mapOf(
        "zoom" to seed.zoomSessions.map { it.id to sessionPhase(it) },
        "tests" to seed.liveTests.map { it.test.id to testCard(it).state },
        "home" to homeVersion,
    )

    fun signature(meetingNumber: String): String {
        val now = System.currentTimeMillis() / 1000
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        val header = b64("""{"alg":"HS256","typ":"JWT"}""")
        val payload = b64("""{"appKey":"${seed.sdkKey}","sdkKey":"${seed.sdkKey}","mn":"$meetingNumber","role":0,"iat":$now,"exp":${now + 7200},"tokenExp":${now + 7200}}""")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(seed.sdkSecret.toByteArray(), "HmacSHA256")) }
        return "$header.$payload." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$header.$payload".toByteArray()))
    }

    companion object {
        const val JOIN_EARLY_MS = 10 * 60_000L
        const val NOTIFICATIONS_PAGE = 5
        const val KEEPALIVE_MS = 30_000L
    }
}

private val homeStates = ConcurrentHashMap<StubContext, HomeState>()

/** The home area's state of this stand-in. */
val StubContext.home: HomeState get() = homeStates.getOrPut(this) { HomeState(seed("home.json")) }

private suspend fun ApplicationCall.fail(status: HttpStatusCode, message: String) =
    respond(status, ErrorWrapper(status.value, "Error", message))

private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

fun Route.homeRoutes(ctx: StubContext) {
    val state = ctx.home

    get("v1/app/home") {
        with(ctx) { call.student() } ?: return@get
        val sections = state.zoomSections().associateBy { it.sectionId }
        val home = state.home.map { c -> sections[c.id]?.let { c.copy(zoomWrapper = it.zoomWrapper) } ?: c }
        call.respond(HomeResponseWrapper(title = "Home", data = HomeResponse(home)))
    }

    get("v1/app/live") {
        with(ctx) { call.student() } ?: return@get
        val zoom = state.zoomSections()
        call.respond(
            LiveTestsResponse(
                success = true,
                serverTime = System.currentTimeMillis(),
                data = state.seed.liveTests.groupBy { it.wrapperId }.map { (id, tests) -> LiveTestWrapperCards(id, tests.map { state.testCard(it) }) },
                zoom = zoom,
                // The home's own order, so merged zoom sections keep their place.
                sectionOrder = (state.home.mapNotNull { it.id } + zoom.map { it.sectionId }).distinct(),
            )
        )
    }

    // "hello" once connected, then "live" naming the kinds whose state changed; a keep-alive
    // "ping" keeps events closer together than the client's 75 s watchdog.
    get("v1/app/live-stream") {
        with(ctx) { call.student() } ?: return@get
        call.respond(SSEServerContent(call) {
            var last = state.fingerprint()
            send(ServerSentEvent("{}", event = "hello"))
            var lastSent = System.currentTimeMillis()
            while (true) {
                delay(500)
                val now = state.fingerprint()
                val changed = now.keys.filter { now[it] != last[it] }
                last = now
                if (changed.isNotEmpty()) {
                    send(ServerSentEvent(changed.joinToString(",", "{", "}") { "\"$it\":true" }, event = "live"))
                } else if (System.currentTimeMillis() - lastSent < HomeState.KEEPALIVE_MS) {
                    continue
                } else {
                    send(ServerSentEvent("{}", event = "ping"))
                }
                lastSent = System.currentTimeMillis()
            }
        })
    }

    get("v1/app/zoom") {
        val student = with(ctx) { call.student() } ?: return@get
        val session = state.seed.zoomSessions.find { it.id == call.parameters["id"] }
            ?: return@get call.fail(HttpStatusCode.NotFound, "No such class.")
        if (session.courseId != null && session.courseId !in ctx.enrollments[student.id].orEmpty()) {
            return@get call.fail(HttpStatusCode.Forbidden, "You are not enrolled in this course.")
        }
        when (state.sessionPhase(session)) {
            "upcoming" -> return@get call.fail(HttpStatusCode.Forbidden, "This class has not started yet.")
            "ended" -> return@get call.fail(HttpStatusCode.Gone, "This class has ended.")
        }
        val reservation = state.reservations.values.find { it.studentId == student.id && it.sessionId == session.id }
            ?: Reservation(UUID.randomUUID().toString(), student.id, session.id).also { state.reservations[it.id] = it }
        val url = "https://zoom.us/wc/join/${session.meetingNumber}?pwd=${session.password}"
        call.respond(
            ZoomSignatureResponseWrapper(
                statusCode = 200,
                data = ZoomSignatureResponse(
                    userDetail = UserDetail(name = student.name, phone = student.phone, email = student.email, id = student.id),
                    meetingDbId = session.meetingDbId,
                    reservationId = reservation.id,
                    meetingId = session.meetingNumber,
                    meetingPassword = session.password,
                    signature = state.signature(session.meetingNumber),
                    redirectUrl = url,
                    alternativeWay = session.alternativeWay,
                )
            )
        )
    }

    post("v1/app/zoom/{action}") {
        val student = with(ctx) { call.student() } ?: return@post
        val action = call.parameters["action"]
        if (action != "join" && action != "leave") return@post call.fail(HttpStatusCode.NotFound, "Not found.")
        val body = call.receive<Map<String, String?>>()
        val session = state.seed.zoomSessions.find { it.id == body["collectionId"] && it.meetingDbId == body["meetingDbId"] }
            ?: return@post call.fail(HttpStatusCode.NotFound, "No such class.")
        val attended = state.attendance.getOrPut(student.id) { ConcurrentHashMap() }
        if (action == "join") {
            val reservation = state.reservations[body["reservationId"].orEmpty()]
            if (reservation == null || reservation.studentId != student.id || reservation.sessionId != session.id) {
                return@post call.fail(HttpStatusCode.Conflict, "No reservation for this class.")
            }
            attended[session.id] = "joined"
        } else {
            if (attended[session.id] != "joined") return@post call.fail(HttpStatusCode.Conflict, "You have not joined this class.")
            attended[session.id] = "left"
        }
        call.respond(DefaultSuccessWrapper("ok"))
    }

    get("v1/app/in-app-messages") {
        val student = with(ctx) { call.student() } ?: return@get
        val platform = call.parameters["platform"]
        if (platform != "android" && platform != "ios") return@get call.fail(HttpStatusCode.BadRequest, "Unknown platform.")
        val events = state.inAppEvents[student.id].orEmpty()
        val messages = state.seed.inAppMessages.filter { platform in it.platforms }.map { it.message }
            .filter { m -> events[m.id].orEmpty().none { it == "dismissed" || it == "clicked" } }
        call.respond(InAppMessagesResponse(success = true, data = messages))
    }

    post("v1/app/in-app-messages/{id}/event") {
        val student = with(ctx) { call.student() } ?: return@post
        val id = call.parameters["id"]!!
        if (state.seed.inAppMessages.none { it.message.id == id }) return@post call.fail(HttpStatusCode.NotFound, "No such message.")
        val type = call.receive<InAppMessageEventRequest>().type
        if (type !in listOf("shown", "dismissed", "clicked")) return@post call.fail(HttpStatusCode.BadRequest, "Unknown event.")
        state.inAppEvents.getOrPut(student.id) { ConcurrentHashMap() }.getOrPut(id) { CopyOnWriteArrayList() }.add(type)
        call.respond(DefaultSuccessWrapper("ok"))
    }

    // Newest first; the cursor is the id of the last notification of the previous page.
    get("v1/app/notifications") {
        val student = with(ctx) { call.student() } ?: return@get
        val all = state.seed.notifications.sortedByDescending { it.sentAt }
        val cursor = call.parameters["cursor"]
        val from = if (cursor == null) 0 else all.indexOfFirst { it.id == cursor } + 1
        if (from == 0 && cursor != null) return@get call.fail(HttpStatusCode.BadRequest, "Unknown cursor.")
        val page = all.drop(from).take(HomeState.NOTIFICATIONS_PAGE)
        val read = state.readNotifications[student.id].orEmpty()
        call.respond(
            NotificationListResponse(
                success = true,
                data = page.map { NotificationItem(it.id!!, it.id in read) },
                nextCursor = if (from + page.size < all.size) page.last().id else null,
            )
        )
    }

    post("v1/app/notifications/open") {
        val student = with(ctx) { call.student() } ?: return@post
        val id = call.receive<NotificationOpenRequest>().id
        val notification = state.seed.notifications.find { it.id == id }
            ?: return@post call.fail(HttpStatusCode.NotFound, "No such notification.")
        state.readNotifications.getOrPut(student.id) { ConcurrentHashMap.newKeySet() }.add(notification.id!!)
        call.respond(NotificationOpenResponse(success = true, data = notification))
    }

    post("v1/app/notifications/read-all") {
        val student = with(ctx) { call.student() } ?: return@post
        state.readNotifications.getOrPut(student.id) { ConcurrentHashMap.newKeySet() }.addAll(state.seed.notifications.map { it.id!! })
        call.respond(DefaultSuccessWrapper("ok"))
    }

    get("v1/app/notifications/unread-count") {
        val student = with(ctx) { call.student() } ?: return@get
        val read = state.readNotifications[student.id].orEmpty()
        call.respond(NotificationUnreadCountResponse(success = true, count = state.seed.notifications.count { it.id !in read }))
    }

    // The version name is compared when sent, else the version code.
    get("v1/app/update-check") {
        val update = state.updates[call.parameters["platform"]]
            ?: return@get call.fail(HttpStatusCode.BadRequest, "Unknown platform.")
        val version = call.parameters["version"]
        val code = call.parameters["versionCode"]?.toLongOrNull()
        val (available, compulsory) = when {
            version != null -> (compareVersions(version, update.latestVersion) < 0) to (compareVersions(version, update.minimumVersion) < 0)
            code != null -> (code < update.latestVersionCode) to (code < update.minimumVersionCode)
            else -> return@get call.fail(HttpStatusCode.BadRequest, "A version or versionCode is required.")
        }
        call.respond(
            AppUpdateResponse(
                success = true,
                data = AppUpdateInfo(
                    updateAvailable = available, isCompulsory = available && compulsory,
                    latestVersionCode = update.latestVersionCode, latestVersion = update.latestVersion,
                    title = update.title, message = update.message, releaseNotes = update.releaseNotes, storeUrl = update.storeUrl,
                ),
            )
        )
    }
}
