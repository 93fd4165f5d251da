package analytics

import androidx.lifecycle.Lifecycle
import app.analytics.facade.AnalyticsFacade
import app.auth.AuthStore
import app.lifecycle.AppLifecycle
import app.storage2.KeyValueStore
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.LoginMethod
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.filesDir
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.StudentRecord
import stubs.eventBatches

/**
 * Analytics as main starts it: events recorded through AnalyticsFacade, persisted to the queue file
 * and uploaded when the app's lifecycle stops (ON_STOP) or starts (ON_START).
 */
class AnalyticsTest {
    private val koin = TestApp.koin
    private val ctx = TestApp.server.ctx
    private val prefs = koin.get<KeyValueStore>()
    private val queueFile = File(FileKit.filesDir.file, "analytics_pending_events.json")

    private fun signIn(): String {
        val id = "analytics-${System.nanoTime()}"
        ctx.students[id] = StudentRecord(id, "9800000000", "secret", "Analytics Student")
        prefs.save("token", ctx.issueToken(id))
        return id
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun sent(marker: String) = ctx.eventBatches.filter { batch -> batch.events.any { it.eventData == marker } }

    /** Recording is launched on the tracker's own scope; give it a moment before the app stops. */
    private fun stopApp() {
        Thread.sleep(300)
        AppLifecycle.lifecycle.currentState = Lifecycle.State.CREATED
    }

    private fun resumeApp() {
        AppLifecycle.lifecycle.currentState = Lifecycle.State.RESUMED
    }

    private val previousToken = prefs.get("token")

    @AfterTest
    fun restore() {
        resumeApp()
        prefs.save("token", previousToken)
    }

    @Test
    fun recordedEventsAreQueuedSentAsOneBatchAndDropped() {
        val student = signIn()
        val marker = "job-${System.nanoTime()}"
        AnalyticsFacade.trackEvent(AppScreen.COURSE_DETAIL, marker, null, null, null)
        AnalyticsFacade.logEvent(AnalyticsEvent.LOGIN_SUCCESS, LoginMethod.PHONE_PASSWORD, customData = marker, screen = AppScreen.LOGIN)

        stopApp()
        await("the batch at the stand-in") { sent(marker).isNotEmpty() }
        await("the queue file to be dropped") { !queueFile.exists() }

        val batch = sent(marker).single()
        assertEquals(student, batch.studentId)
        val login = batch.events.single { it.eventData == marker }
        assertEquals("LOGIN_SUCCESS", login.eventType)
        assertEquals("LOGIN", login.pageUrl)
        val view = batch.events.single { it.courseId == marker }
        assertEquals("SCREEN_VIEW", view.eventType)
        assertEquals("COURSE_DETAIL", view.pageUrl)
        assertTrue(view.durationMs!! >= 200)
    }

    @Test
    fun aFailedUploadKeepsTheBatchForTheNextOne() {
        runBlocking { AuthStore.resetUnauthorized() }
        prefs.save("token", null)
        val marker = "kept-${System.nanoTime()}"
        AnalyticsFacade.logEvent(AnalyticsEvent.LOGIN_ATTEMPT, LoginMethod.PHONE_PASSWORD, customData = marker, screen = AppScreen.LOGIN)

        stopApp()
        await("the refused upload") { AuthStore.unauthorized.value == true }
        assertTrue(sent(marker).isEmpty())
        assertTrue(queueFile.readText().contains(marker))

        val student = signIn()
        runBlocking { AuthStore.resetUnauthorized() }
        resumeApp()
        await("the kept batch at the stand-in") { sent(marker).isNotEmpty() }
        await("the queue file to be dropped") { !queueFile.exists() }
        assertEquals(student, sent(marker).single().studentId)
    }
}
