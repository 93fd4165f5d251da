/*
 * Runs two subjective tests through SubjectiveTestViewModel, one still open and one past its
 * deadline. Each waits for the question-paper PDF bytes, then uploads a small PDF through the
 * confirm-then-submit flow. The open case also checks the countdown before the upload and the
 * shown PDF after it.
 */
package quiz

import app.quiz.state.AttemptStage
import app.quiz.state.SubjectiveTestViewModel
import app.quiz.state.UploadState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A subjective test: its PDFs, the countdown, and the answer upload, on time or late. */
class SubjectiveTestTest {
    /**
     * The bytes are only PDF-shaped. Their length is what the Confirm state must report and what
     * the submitted view must show back.
     */
    private val answer = "%PDF-1.4\n% my answer\n%%EOF\n".toByteArray()

    private fun open(id: String) = viewModelFor<SubjectiveTestViewModel>("testId" to id).also { vm ->
        await("the question paper") { vm.uiState.value.currentPdf.bytes != null }
    }

    /**
     * setAnswerFile must come first: it puts the dialog into Confirm with the file name and byte
     * count, and submitAnswer then sends it. The cast is safe only because the await just saw
     * Success.
     */
    private fun SubjectiveTestViewModel.submit(): UploadState.Success {
        setAnswerFile(answer, "answer.pdf")
        assertEquals(UploadState.Confirm("answer.pdf", answer.size.toLong()), uiState.value.uploadDialogState)
        submitAnswer()
        await("the upload") { uiState.value.uploadDialogState is UploadState.Success }
        return uiState.value.uploadDialogState as UploadState.Success
    }

    @Test
    fun theQuestionPaperLoadsTheClockRunsAndTheAnswerIsTaken() {
        signInEnrolled()
        val vm = open("it-mech-essay")
        val s = vm.uiState.value
        // A progress of 1f goes with bytes already being present, since open waited for them.
        assertEquals(1f, s.currentPdf.progress)
        assertTrue(String(s.currentPdf.bytes!!).startsWith("%PDF"))
        // 120 minutes, well before the deadline a day away.
        assertTrue(s.countdownSeconds!! in 7190..7200, "${s.countdownSeconds}")

        assertEquals(UploadState.Success(isLate = false, lateByMinutes = 0), vm.submit())
        // After the upload the view switches to the SUBMITTED tab and loads the answer just sent,
        // so the bytes shown should match the answer's size.
        await("the submitted answer") { vm.uiState.value.selectedTab == AttemptStage.SUBMITTED && vm.uiState.value.currentPdf.bytes != null }
        assertEquals(answer.size, vm.uiState.value.currentPdf.bytes!!.size)
        // There is no countdown once the answer is in, and the dialog is back to Hidden.
        assertNull(vm.uiState.value.countdownSeconds)
        assertEquals(UploadState.Hidden, vm.uiState.value.uploadDialogState)
        vm.stop()
    }

    @Test
    fun anAnswerAfterTheDeadlineIsTakenAndMarkedLate() {
        signInEnrolled()
        val vm = open("t-laws-essay")
        // Past the deadline the countdown reads 0 rather than going negative, yet the upload is
        // still taken and flagged late by 90 minutes.
        assertEquals(0L, vm.uiState.value.countdownSeconds)
        assertEquals(UploadState.Success(isLate = true, lateByMinutes = 90), vm.submit())
        vm.stop()
    }
}
