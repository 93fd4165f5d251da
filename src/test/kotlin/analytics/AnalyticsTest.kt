package analytics

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStore
import app.analytics.facade.AnalyticsFacade
import app.auth.AuthStore
import app.lifecycle.AppLifecycle
import app.startup.startApp
import app.storage2.KeyValueStore
import app.viewmodel.SessionViewModel
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.LoginMethod
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.filesDir
import java.io.File
import kotlin.system.exitProcess
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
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
    /**
     * This has the same name as the queue file; its absence after an upload shows the batch was
     * dropped.
     */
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

    /**
     * Keeps the batches holding an event whose eventData is the marker.
     */
    private fun sent(marker: String) = ctx.eventBatches.filter { batch -> batch.events.any { it.eventData == marker } }

    /** Recording is launched on the tracker's own scope; give it a moment before the app stops. */
    private fun stopApp() {
        Thread.sleep(300)
        AppLifecycle.lifecycle.currentState = Lifecycle.State.CREATED
    }

    private fun resumeApp() {
        AppLifecycle.lifecycle.currentState = Lifecycle.State.RESUMED
    }

    /**
     * Read when the test instance is made, before any test signs in, so that restore can put this
     * token back.
     */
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
        // The COURSE_DETAIL view carries the marker as its course id and stays open through the
        // 300 ms pause in stopApp, so its duration must reach at least 200 ms.
        AnalyticsFacade.trackEvent(AppScreen.COURSE_DETAIL, marker, null, null, null)
        AnalyticsFacade.logEvent(AnalyticsEvent.LOGIN_SUCCESS, LoginMethod.PHONE_PASSWORD, customData = marker, screen = AppScreen.LOGIN)

        stopApp()
        await("the batch at the stand-in") { sent(marker).isNotEmpty() }
        await("the queue file to be dropped") { !queueFile.exists() }

        // single() shows that both events went out in one batch and that the batch was sent only
        // once.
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

    /** The program in a process of its own (main below), ended once its screens are open, then started again. */
    @Test
    fun screenEventsOpenWhenTheProgramEndsReachTheServer() {
        val student = signIn()
        val token = prefs.get("token")!!
        fun run(vararg screens: String) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djna.library.path=" + System.getProperty("jna.library.path"), "analytics.AnalyticsTestKt",
                "http://127.0.0.1:${TestApp.server.port}/", token, *screens).inheritIO()
            process.environment()["XDG_DATA_HOME"] = File("target/test-data/ended-program").absolutePath
            assertEquals(0, process.start().waitFor())
        }
        // The first run ends with three screens open and the second opens none. Together, their
        // uploads must carry a SCREEN_VIEW for each of the three.
        run("QUIZ", "LEADERBOARD", "HOME")
        run()
        val views = ctx.eventBatches.filter { it.studentId == student }.flatMap { it.events }.filter { it.eventType == "SCREEN_VIEW" }
        assertEquals(setOf("QUIZ", "LEADERBOARD", "HOME"), views.map { it.pageUrl }.toSet())
    }

    @Test
    fun aFailedUploadKeepsTheBatchForTheNextOne() {
        // The unauthorized flag is cleared first so that its later true is known to come from this
        // upload.
        runBlocking { AuthStore.resetUnauthorized() }
        // With no token the upload is refused, which sets the flag. The event must then stay
        // unsent in the queue file.
        prefs.save("token", null)
        val marker = "kept-${System.nanoTime()}"
        AnalyticsFacade.logEvent(AnalyticsEvent.LOGIN_ATTEMPT, LoginMethod.PHONE_PASSWORD, customData = marker, screen = AppScreen.LOGIN)

        stopApp()
        await("the refused upload") { AuthStore.unauthorized.value == true }
        assertTrue(sent(marker).isEmpty())
        assertTrue(queueFile.readText().contains(marker))

        val student = signIn()
        runBlocking { AuthStore.resetUnauthorized() }
        // The stand-in answers the resumed upload late, so the stop's upload overlaps it; the
        // kept event still goes out once.
        ctx.hold("events/track/batch")
        try {
            resumeApp()
            stopApp()
            // The pause keeps the hold in place while the resumed upload and the stop's upload
            // overlap.
            Thread.sleep(500)
        } finally {
            ctx.release("events/track/batch")
        }
        await("the kept batch at the stand-in") { sent(marker).isNotEmpty() }
        await("the queue file to be dropped") { !queueFile.exists() }
        // The kept event arrives in exactly one batch, under the student signed in after the
        // failure.
        assertEquals(student, sent(marker).single().studentId)
    }

    @Test
    fun screensOpenWhenTheSessionViewModelIsClearedAreSent() {
        signIn()
        val marker = "cleared-${System.nanoTime()}"
        AnalyticsFacade.trackEvent(AppScreen.COURSE_DETAIL, marker, null, null, null)
        Thread.sleep(300)
        // Clearing a ViewModelStore that holds the SessionViewModel clears that view model, and
        // the open screen must then be sent.
        ViewModelStore().apply { put("session", koin.get<SessionViewModel>()) }.clear()
        await("the screen view at the stand-in") { ctx.eventBatches.any { batch -> batch.events.any { it.courseId == marker } } }
    }
}

/** Starts as main does, signs in with the token, opens the screens and ends the process a moment later. */
fun main(args: Array<String>) {
    // The parent test passes the URL as args[0], the token as args[1] and the screen names after
    // them.
    System.setProperty("api.base.url", args[0])
    startApp()
    GlobalContext.get().get<KeyValueStore>().save("token", args[1])
    args.drop(2).forEach { AnalyticsFacade.trackSimpleEvent(AppScreen.valueOf(it)) }
    // The pause lets the screens be recorded before exit code 0, which the parent test checks. The
    // lifecycle is never moved down here.
    Thread.sleep(300)
    exitProcess(0)
}
