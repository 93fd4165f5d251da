/*
 * Exercises the lesson screens (video viewer, PDF notes, PDF annotation and downloads) and the
 * content client beneath them against the local test server, with view models taken from TestApp's
 * Koin container. Each test first calls signIn, which writes a server record, an optional
 * enrolment and the login keys into the shared KeyValueStore that the screens read. Screens expose
 * StateFlows, and await suspends until the first state that meets a condition. Two tests build
 * view models by hand around OneEntryProgress so they control what the download store reports and
 * can count how often it is read.
 */
package lessons

import TestApp
import androidx.lifecycle.SavedStateHandle
import app.bookmarks.VideoViewerViewModel
import app.bookmarks.VideoActionType
import app.data.CacheStore
import app.data2.DownloadStore
import app.data2.DownloadProgressRepository
import app.downloads.DownloadsViewModel
import app.network3.ContentApiClient
import app.network3.PostNoteCall
import app.network3.SolutionVideoFetcher
import app.network3.VideoFetcher
import app.notes.pdf.PdfNotesViewModel
import app.pdf.LoadStatus
import app.pdf.UploadStatus
import app.pdfviewer.PdfViewModel
import app.result.ApiResult
import app.storage2.KeyValueStore
import com.selvario.models.DownloadInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.MediaSourceType
import com.selvario.models.NoteRequest
import com.selvario.models.VideoRequest
import crypto.XorStringCodec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import stubs.StudentRecord

class LessonsTest {
    private val koin get() = TestApp.koin
    /**
     * Base URL of the test server, ending in a slash, so expected stream and file URLs are formed
     * by appending paths.
     */
    private val origin get() = "http://127.0.0.1:${TestApp.server.port}/"

    /**
     * Signs [id] in on the stand-in, enrolled in the Mechanics course unless told not to, and
     * stores what a login stores: the token and, unless told not to, the student id.
     */
    private fun signIn(id: String, withStudentId: Boolean = true, enrolled: Boolean = true): String {
        val ctx = TestApp.server.ctx
        // getOrPut keeps an existing record, so signing the same id in twice neither duplicates
        // nor replaces the student.
        ctx.students.getOrPut(id) { StudentRecord(id, "9800000043", "secret", "Sita Rai", "sita@example.invalid") }
        // The enrolment set is created on first use, and adding to a set makes repeated enrolment
        // harmless.
        if (enrolled) ctx.enrollments.getOrPut(id) { mutableSetOf() }.add("c-phys-1")
        val store = koin.get<KeyValueStore>()
        store.save("token", ctx.issueToken(id))
        // When withStudentId is false, null is passed as the student id; the no-student-id test
        // depends on this.
        store.save("student_id", id.takeIf { withStudentId })
        return id
    }

    /** A download progress store holding [entry], counting how often the list is read. */
    private class OneEntryProgress(val entry: DownloadInfo) : DownloadProgressRepository {
        /**
         * Incremented on every listDownloads call, so a test can prove the list was read only
         * once.
         */
        var listed = 0
        override fun listDownloads() = listOf(entry).also { listed++ }
        /**
         * The entry is found only by its own hlsId, so an entry whose hlsId is null is never
         * returned.
         */
        override fun fetchDownload(id: String) = entry.takeIf { it.hlsId == id }
        override suspend fun removeDownload(id: String) {}
        override fun observeDownload(id: String) = emptyFlow<DownloadInfo>()
    }

    /**
     * A StateFlow replays its latest value, so first returns at once if the current state already
     * matches. withTimeout turns a state that never comes into a failure after 10 000 ms instead
     * of a hang.
     */
    private suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T = withTimeout(10_000) { first(condition) }

    /**
     * The screen takes its lesson item from the itemId key of the SavedStateHandle given as its
     * Koin parameter.
     */
    private fun videoScreen(itemId: String) =
        koin.get<VideoViewerViewModel> { parametersOf(SavedStateHandle(mapOf("title" to "Lesson", "itemId" to itemId))) }

    private fun notesScreen(itemId: String) =
        koin.get<PdfNotesViewModel> { parametersOf(SavedStateHandle(mapOf("title" to "Notes", "itemId" to itemId))) }

    @Test
    fun videoScreenPlaysTheLessonListsItsChapterTogglesCompletionAndReadsNotes() = runBlocking {
        signIn("stu-lessons")
        val vm = videoScreen("it-mech-video")
        // Waits until loading has ended, the lesson data is present and the chapter list is
        // filled, so every assertion below sees one complete state.
        val state = vm.uiState.await { !it.isLoading && it.dataInfo != null && it.chapterItems.isNotEmpty() }
        val stream = state.resolvedStream!!
        assertEquals(MediaSourceType.SARAL_STREAMING_M3U8_AES_ENCRYPTION, stream.type)
        assertEquals("${origin}media/it-mech-video/master.m3u8", stream.url)
        // The stale-student-id test expects this same key id, so the value must not depend on the
        // stored student id.
        assertEquals("6f1c2a9b3e8d4f7a0b5c6d1e2f3a4b5c", stream.drmConfig?.keyId)
        assertEquals(listOf(0L, 240_000L), state.chaptersForUi.map { it.startTime })
        // Desktop offers no download; bookmarks and completion come with the lesson.
        assertEquals(listOf(VideoActionType.BOOKMARK, VideoActionType.COMPLETE), state.actions.map { it.type })

        assertEquals(listOf("it-mech-intro", "it-mech-quiz", "it-mech-essay"), vm.getVisibleChapters().map { it.first.item.id })
        // Toggling ch-mech by its first item expands it, inserting the video and notes after the
        // intro while the quiz and essay keep their order.
        vm.toggleChapter("ch-mech", "it-mech-intro")
        assertEquals(listOf("it-mech-intro", "it-mech-video", "it-mech-notes", "it-mech-quiz", "it-mech-essay"),
            vm.getVisibleChapters().map { it.first.item.id })

        // Completion is switched on, then read from a freshly built screen so the flag has to come
        // from the server rather than from this model, then switched back off.
        vm.onActionClick(VideoActionType.COMPLETE)
        vm.uiState.await { s -> s.actions.any { it.type == VideoActionType.COMPLETE && it.isActive && !it.isLoading } }
        val reopened = videoScreen("it-mech-video").uiState.await { !it.isLoading && it.actions.isNotEmpty() }
        assertTrue(reopened.actions.single { it.type == VideoActionType.COMPLETE }.isActive)
        vm.onActionClick(VideoActionType.COMPLETE)
        // isClickable shows that the action is usable again after turning off, not left loading.
        vm.uiState.await { s -> s.actions.any { it.type == VideoActionType.COMPLETE && !it.isActive && it.isClickable } }

        // Opening the notes item inside the video screen fills a separate readerState. The wait
        // accepts an error as well, so a failure appears in the assertions below rather than as a
        // timeout.
        vm.openChapterItem("it-mech-notes", "Motion", "it-mech-notes", "pdf")
        val reader = vm.readerState.await { it.pdfBytes != null || it.error != null }
        assertEquals("motion-notes-7", reader.userPassword)
        // The first four bytes are the PDF signature, so real file bytes arrived.
        assertEquals("%PDF", reader.pdfBytes!!.decodeToString(0, 4))
    }

    @Test
    fun pdfNotesDownloadTheFileWithItsPasswordAndKeepAnOfflineCopy() = runBlocking {
        val sid = signIn("stu-notes")
        val vm = notesScreen("it-mech-notes")
        val state = vm.uiState.await { it.isFullyLoaded || it.errorMessage != null }
        assertEquals("motion-notes-7", state.userPassword)
        // Progress already at 1 means the whole file was fetched for viewing before downloadPdf.
        // The offline copy is then compared byte for byte with that loaded PDF, looked up in the
        // CacheStore by item id and student id.
        assertEquals(1f, state.downloadProgress)
        assertEquals(listOf("Displacement", "Velocity and acceleration"), state.pdfChapters?.chapters?.map { it.name })

        vm.downloadPdf()
        val saved = vm.uiState.await { it.isDownloaded && !it.isDownloading }
        assertEquals(1f, saved.actualDownloadProgress)
        assertContentEquals(state.pdf!!.bytes, koin.get<CacheStore>().load("it-mech-notes", sid))
    }

    @Test
    fun pdfAnnotationLoadsTheFileAndUploadsTheAnnotatedCopy() = runBlocking {
        signIn("stu-annotate")
        val vm = koin.get<PdfViewModel> { parametersOf(SavedStateHandle(mapOf("pdfUrl" to "${origin}files/notes/it-mech-notes.pdf"))) }
        val loaded = vm.uiState.await { it.loadStatus == LoadStatus.SUCCESS || it.loadStatus == LoadStatus.ERROR }
        // A line starting with % is a PDF comment, so the bytes change while the file stays a PDF.
        // The round trip below matches only if the uploaded copy itself was stored.
        val annotated = loaded.pdfBytes!! + "% highlighted\n".encodeToByteArray()
        vm.setRemarks("Marked the formulas")
        vm.uploadPdf(annotated)
        val done = vm.uiState.await { it.uploadStatus == UploadStatus.SUCCESS || it.uploadStatus == UploadStatus.ERROR }
        // The upload answers with a URL under files/annotations on this server, and fetching it
        // back must return exactly the annotated bytes.
        val location = done.uploadedFileUrl!!
        assertTrue(location.startsWith("${origin}files/annotations/"), location)
        assertContentEquals(annotated, koin.get<ContentApiClient>().fetchBytes(location))
    }

    @Test
    fun solutionVideosAreFetchedThroughTheContentApiClient() = runBlocking {
        val sid = signIn("stu-solutions")
        val source = koin.get<ContentApiClient>()
        val solution = source.fetchSolutionVideo(VideoRequest("q-mech-4", null, null, null, "desktop"))
        // errorMessage is passed as the assertion message, so a failure shows the server's reason.
        assertTrue(solution is ApiResult.SuccessResult, solution.errorMessage)
        assertEquals("${origin}media/q-mech-4/master.m3u8", solution.data?.data?.url)
        // The client returns the key id encoded per student. Because XOR undoes itself, applying
        // xorEncode with the same student id must give the expected value.
        assertEquals("1f2e3d4c5b6a79880796a5b4c3d2e1f0", XorStringCodec.xorEncode(solution.data?.data?.keyId!!, sid))
        // An unknown question comes back as an ErrorResult carrying the server's message, not as a
        // thrown exception.
        val unknown = source.fetchSolutionVideo(VideoRequest("q-none", null, null, null, "desktop"))
        assertTrue(unknown is ApiResult.ErrorResult)
        assertEquals("This question has no solution video.", unknown.errorMessage)
    }

    @Test
    fun downloadsOnDesktopListNothingAndTheSheetListsTheQualities() = runBlocking {
        signIn("stu-downloads")
        val downloads = koin.get<DownloadsViewModel>().state.await { !it.isLoading }
        assertTrue(downloads.items.isEmpty())
        assertNull(downloads.errorMessage)

        // The download sheet still lists the stream's qualities from its playlist.
        val vm = videoScreen("it-mech-video")
        vm.uiState.await { !it.isLoading && it.dataInfo != null }
        // downloadConfig stays null until onDownloadClick. Its variants keep the playlist's order,
        // lowest resolution first.
        vm.onDownloadClick()
        val options = vm.downloadConfig.await { it != null }!!
        assertEquals(listOf("640x360", "1280x720"), options.variants.map { it.resolution })
        assertEquals("${origin}media/it-mech-video/720p.m3u8", options.variants[1].url)
    }

    @Test
    fun withoutAStudentIdTheNotesReportAnErrorInsteadOfLoadingForGood() = runBlocking {
        signIn("stu-no-id", withStudentId = false)
        // Awaiting !isLoading together with an error means a screen stuck in loading with no
        // student id would time out here.
        val state = notesScreen("it-mech-notes").uiState.await { !it.isLoading && it.errorMessage != null }
        assertNull(state.pdf)
        assertEquals("Failed to load PDF", state.errorMessage?.message)
    }

    @Test
    fun aFinishedDownloadWithoutItsStoredFileShowsTheServersErrorInsteadOfAskingAgainAndAgain() = runBlocking {
        signIn("stu-no-file", enrolled = false)
        val finished = OneEntryProgress(DownloadInfo("it-waves-video", 100f, DownloadStatus.COMPLETED))
        // Built by hand so that the progress store reports this lesson as fully downloaded. The
        // other dependencies come from Koin in constructor order.
        val vm = VideoViewerViewModel(koin.get(), koin.get(), finished, koin.get(), SavedStateHandle(mapOf("title" to "Lesson", "itemId" to "it-waves-video")))
        val state = vm.uiState.await { !it.isLoading && it.errorMessage != null }
        // The student is not enrolled, so the server's refusal must show even though the download
        // claims to be complete.
        assertEquals("Enroll in this course to open this lesson.", state.errorMessage?.message)
    }

    @Test
    fun aQueuedDownloadWithoutAnIdDoesNotReloadTheListAgainAndAgain() = runBlocking {
        val queued = OneEntryProgress(DownloadInfo(hlsId = null, status = DownloadStatus.QUEUED))
        val vm = DownloadsViewModel(koin.get<DownloadStore>(), queued)
        // The queued entry without an id still counts as downloading.
        assertEquals(1, vm.state.await { !it.isLoading }.downloadingCount)
        // If the model read the list again within 1.6 s, listed would be above one.
        delay(1_600)
        assertEquals(1, queued.listed)
    }

    @Test
    fun aCancelledCallerOfTheContentRequestsStopsInsteadOfGettingAnErrorResult() = runBlocking {
        signIn("stu-cancelled")
        val source = koin.get<ContentApiClient>()
        val calls = listOf<suspend () -> ApiResult<*>>(
            { VideoFetcher(VideoRequest("it-mech-video", null, null, null, "desktop"), source).runSuspend() },
            { SolutionVideoFetcher(VideoRequest("q-mech-4", null, null, null, "desktop"), source).runSuspend() },
            { PostNoteCall(NoteRequest("it-mech-notes", null, null, null, "desktop"), source).runPost() }
        )
        for (call in calls) {
            var result: ApiResult<*>? = null
            launch {
                // cancel() cancels the launched coroutine before the call starts, so the call's
                // first cancellable suspension throws CancellationException and result stays null.
                // A call that caught it and returned an ErrorResult would fail assertNull. join
                // does not rethrow the cancellation.
                cancel()
                result = call()
            }.join()
            assertNull(result)
        }
    }

    @Test
    fun aStaleStudentIdWouldGiveAWrongPdfPasswordSoTheVideoAnswerReplacesIt() = runBlocking {
        signIn("stu-stale")
        // Overwrites the id that signIn stored with another student's. The key id and PDF password
        // must still equal those a normally signed-in student gets.
        koin.get<KeyValueStore>().save("student_id", "stu-previous")
        val vm = videoScreen("it-mech-video")
        val state = vm.uiState.await { !it.isLoading && it.dataInfo != null }
        assertEquals("6f1c2a9b3e8d4f7a0b5c6d1e2f3a4b5c", state.resolvedStream?.drmConfig?.keyId)
        vm.openChapterItem("it-mech-notes", "Motion", "it-mech-notes", "pdf")
        assertEquals("motion-notes-7", vm.readerState.await { it.pdfBytes != null || it.error != null }.userPassword)
    }

    @Test
    fun downloadProgressRisesInStepsToTheWholeFile() = runBlocking {
        signIn("stu-progress")
        val steps = mutableListOf<Float>()
        val bytes = koin.get<ContentApiClient>().downloadBytesWithProgress("${origin}files/notes/it-mech-notes.pdf") { steps += it }
        // More than 8192 bytes and more than one callback show that progress is reported in
        // several chunks, not once at the end.
        assertTrue(bytes.size > 8192 && steps.size > 1, "steps: $steps")
        // Equal to its sorted copy means progress never falls. It starts above zero and ends
        // exactly at 1.
        assertEquals(steps.sorted(), steps)
        assertTrue(steps.first() > 0f)
        assertEquals(1f, steps.last())
    }

    @Test
    fun aLockedLessonShowsTheServersErrorAndNoStream() = runBlocking {
        signIn("stu-locked", enrolled = false)
        // This is the same unenrolled lesson as the hand-built test but with no download entry:
        // the server's error shows and no stream is resolved.
        val state = videoScreen("it-waves-video").uiState.await { !it.isLoading && it.errorMessage != null }
        assertNull(state.resolvedStream)
        assertEquals("Enroll in this course to open this lesson.", state.errorMessage?.message)
    }
}
