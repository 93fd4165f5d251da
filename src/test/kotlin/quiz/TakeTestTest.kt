/*
 * Drives the live-test TestViewModel through three flows. The first answers, exits and resumes an
 * MCQ test, then submits. The second checks one answer in practice mode and moves on. The third
 * lets a sprint's clock run out and confirms the attempt then counts as submitted. start waits for
 * the attempt id and an idle state before any step.
 */
package quiz

import app.nav.NavAction
import app.nav.NavRoute
import app.quiz.state.TestViewModel
import app.test.viewmodel.TestPhase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Taking an MCQ test or a practice test. */
class TakeTestTest {
    private fun start(id: String) = viewModelFor<TestViewModel>("quizId" to id).also { vm ->
        await("the attempt") { vm.state.value.attemptId != null && vm.state.value.isIdle }
    }

    @Test
    fun anAnswerIsSavedTheTimePausesAndTheTestResumesAndCompletes() {
        signInEnrolled()
        val vm = start("it-mech-quiz")
        assertEquals(4, vm.state.value.totalQuestions)
        // The 15-minute clock (900 s) may have run a few seconds since the attempt started, hence
        // the range 895 to 900.
        assertTrue(vm.state.value.remainingSeconds in 895..900)
        // No explanation is shown during a live test.
        assertNull(vm.state.value.currentQuestion!!.explanation)
        vm.selectAnswer("a")
        vm.navigateToQuestion(2)
        await("question 2") { vm.state.value.currentQuestion?.id == "q-mech-2" && vm.state.value.isIdle }
        // Question 1 counts as answered, while question 2 is still not_visited in the list right
        // after moving to it.
        assertEquals(listOf("answered", "not_visited"), vm.state.value.questionStatusList.take(2).map { it.status })
        vm.exitTest()
        // The half-second pause gives work started by exitTest time to run before stop cancels the
        // scope.
        Thread.sleep(500)
        vm.stop()

        // A second view model for the same quiz picks up the open attempt rather than starting
        // over.
        val resumed = start("it-mech-quiz")
        val s = resumed.state.value
        assertTrue(s.isResuming)
        // It resumes at question 2, where the first view model was when it exited.
        assertEquals(2, s.currentQuestionOrder)
        assertEquals("answered", s.questionStatusList.first().status)
        // The old vm's state stays readable after stop, so its last remaining time serves as the
        // upper bound here.
        assertTrue(s.remainingSeconds <= vm.state.value.remainingSeconds)
        resumed.submitTest()
        assertEquals(NavAction.NavigateWithData(NavRoute.SCORE, s.attemptId), resumed.events.next())
        resumed.stop()
    }

    @Test
    fun practiceChecksEachAnswerThenMovesOn() {
        signInEnrolled()
        val vm = start("t-mech-practice")
        assertTrue(vm.state.value.isPracticeMode)
        // A practice test has no duration at all.
        assertNull(vm.state.value.durationSeconds)
        vm.selectAnswer("b")
        vm.checkAnswer()
        await("the verdict") { vm.state.value.revealedAnswer != null }
        val revealed = vm.state.value.revealedAnswer!!
        // Option b is wrong here: a is the only correct option and the answer earns -1.
        assertEquals(false, revealed.isCorrect)
        assertEquals(listOf("a"), revealed.correctOptionIds)
        assertEquals(-1.0, revealed.marksObtained)
        vm.goToNextQuestion()
        await("question 2") { vm.state.value.currentQuestionOrder == 2 && vm.state.value.isIdle }
        // Moving to the next question clears the revealed verdict.
        assertNull(vm.state.value.revealedAnswer)
        vm.stop()
    }

    @Test
    fun timeUpSubmitsTheTestAndWaitsForTheResultDate() {
        signInEnrolled()
        val vm = start("t-mech-sprint")
        vm.selectAnswer("a")
        vm.navigateToQuestion(2)
        // The sprint's time is expected to run out within await's 10 s. The time-up submission
        // then surfaces as an error message rather than a navigation.
        await("the time-up submission") { vm.state.value.errorMessage != null }
        val message = vm.state.value.errorMessage!!
        assertEquals("Please wait for results", message.title)
        // The date must read as a two-digit day, a three-letter month, a four-digit year and an
        // hh:mm time followed by Am or Pm.
        assertTrue(Regex("Results will be published on \\d\\d \\w{3} \\d{4}, \\d\\d:\\d\\d (Am|Pm)").matches(message.message!!), message.message)
        vm.dismissError()
        assertEquals(NavAction.NavigateDown, vm.events.next())
        vm.stop()

        // This is the instructions screen's TestViewModel, a different class from the live one.
        // Its ALREADY_SUBMITTED phase shows that time-up really submitted the attempt.
        val instructions = viewModelFor<app.test.viewmodel.TestViewModel>("quizId" to "t-mech-sprint", "title" to "Motion sprint")
        await("the test") { instructions.state.value.testInformationData != null }
        assertEquals(TestPhase.ALREADY_SUBMITTED, instructions.state.value.testPhase)
        instructions.stop()
    }
}
