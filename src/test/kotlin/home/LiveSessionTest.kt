/*
 * Tests LiveSessionViewModel and LiveStreamClient against the test server's home state: the home
 * content with live classes and tests merged in, and joining a class with attendance reported
 * back. It also covers a refused join and the stream's connected, changed and disconnected
 * signals. The tests change that shared state directly, and the test that moves a session start
 * puts it back.
 */
package home

import app.livesession.LiveSessionViewModel
import app.network3.ConnectionState
import app.network3.LiveStreamClient
import app.storage2.KeyValueStore
import com.selvario.models.HomeContent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.home
import com.selvario.models.ZoomStatus

/**
 * The home screen's view model as the program builds it: home content with the live classes and
 * live tests merged in, joining a live class, and the live event stream.
 */
class LiveSessionTest {
    private val koin = TestApp.koin
    private val state = TestApp.server.ctx.home

    @Test
    fun homeContentGetsItsLiveClassesAndLiveTests() {
        signIn()
        val vm = koin.get<LiveSessionViewModel>()
        await("live tests") { vm.state.value.liveTests.isNotEmpty() }
        val s = vm.state.value
        val live = s.homeContent!!.single { it.id == "live-classes" }
        val classes = live.zoomWrapper!!.flatMap { it.zoom.orEmpty() }
        assertEquals(true, classes.single { it.id == "zm-physics-1" }.isLive)
        // liveTests is keyed by the home section id, here "live-tests".
        assertEquals("live", s.liveTests.getValue("live-tests").single { it.id == "lt-1" }.state)
        assertNull(s.errorMessage)
        vm.stop()
    }

    @Test
    fun aLiveClassGivesItsMeetingAndReportsJoinAndLeave() = runBlocking {
        val student = signIn()
        val vm = koin.get<LiveSessionViewModel>()
        vm.startZoomSession("zm-physics-1")
        // startZoomSession emits the meeting details on navigationFlow, with userId set to the
        // signed-in student's id.
        val info = withTimeout(10_000) { vm.navigationFlow.first() }
        assertEquals("81234567890", info.meetingId)
        assertEquals("phy123", info.meetingPassword)
        assertEquals(student, info.userId)

        // Each status change is sent to the server, which records it per student and class in
        // attendance.
        vm.onSessionStatusChanged(ZoomStatus.JOINED)
        await("join") { state.attendance[student]?.get("zm-physics-1") == "joined" }
        vm.onSessionStatusChanged(ZoomStatus.LEFT)
        await("leave") { state.attendance[student]?.get("zm-physics-1") == "left" }
        vm.stop()
    }

    @Test
    fun aClassTheStudentMayNotJoinShowsTheServersReason() {
        signIn()
        val vm = koin.get<LiveSessionViewModel>()
        await("home") { vm.state.value.homeContent != null }
        // The student is not enrolled in zm-chem-1, so the join fails with the server's reason in
        // errorMessage and isZoomLoading cleared.
        vm.startZoomSession("zm-chem-1")
        await("error") { vm.state.value.errorMessage != null }
        assertEquals("You are not enrolled in this course.", vm.state.value.errorMessage!!.message)
        assertEquals(false, vm.state.value.isZoomLoading)
        vm.stop()
    }

    @Test
    fun theEventStreamSaysHelloThenNamesWhatChanged() = runBlocking {
        signIn()
        val events = Channel<ConnectionState>(Channel.UNLIMITED)
        // The stream is collected on Dispatchers.IO into an unlimited channel, so it runs off the
        // runBlocking thread and no event is dropped.
        val job = launch(Dispatchers.IO) { koin.get<LiveStreamClient>().events().collect { events.send(it) } }
        withTimeout(10_000) {
            assertEquals(ConnectionState.Connected, events.receive())
            val start = state.sessionStart.getValue("zm-bio-1")
            // Moving zm-bio-1's start to now makes the server report a "zoom" change. The original
            // start is restored in finally.
            state.sessionStart["zm-bio-1"] = System.currentTimeMillis()
            try {
                assertEquals(ConnectionState.Changed(setOf("zoom")), events.receive())
            } finally {
                state.sessionStart["zm-bio-1"] = start
            }
        }
        job.cancel()
    }

    @Test
    fun aHomeChangeOnTheStreamReloadsTheHomeContent() {
        signIn()
        val vm = koin.get<LiveSessionViewModel>()
        await("home") { vm.state.value.homeContent != null }
        Thread.sleep(1_000)
        // Appending a section to the server's home list should come over the stream as a home
        // change, and the view model then reloads its content.
        state.home = state.home + HomeContent(id = "new-section", type = "COURSE")
        await("new section") { vm.state.value.homeContent!!.any { it.id == "new-section" } }
        vm.stop()
    }

    @Test
    fun withoutAValidSessionTheStreamReportsDisconnected() = runBlocking {
        // The server rejects this token, so the stream's first event is Disconnected rather than
        // Connected.
        koin.get<KeyValueStore>().save("token", "not-a-token")
        val first = withTimeout(10_000) { koin.get<LiveStreamClient>().events().first() }
        assertEquals(ConnectionState.Disconnected, first)
    }
}
