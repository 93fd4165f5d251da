/*
 * Covers the instructions screen's TestViewModel for four cases: an open MCQ test, an already
 * submitted one, a subjective test and an unenrolled student. It checks the loaded phase and
 * information, and the navigation action each button emits. The restart case follows on into the
 * live view model to show that a fresh attempt is made.
 */
package quiz

import app.nav.NavAction
import app.nav.NavRoute
import app.test.viewmodel.TestPhase
import app.test.viewmodel.TestViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The test instructions screen: the test's information, its phase, restart and where it leads. */
class TestInstructionsTest {
    /**
     * Waiting for either the information or an error keeps the locked case from timing out, since
     * that case only ever sets an error.
     */
    private fun instructions(id: String, type: String = "MCQ") =
        viewModelFor<TestViewModel>("quizId" to id, "title" to "Motion quiz", "testType" to type).also { vm ->
            await("the test") { vm.state.value.testInformationData != null || vm.state.value.errorMessage != null }
        }

    @Test
    fun anOpenTestIsActiveAndLeadsToTheTestAndTheLeaderboard() {
        signInEnrolled()
        val vm = instructions("it-mech-quiz")
        val s = vm.state.value
        assertEquals(TestPhase.ACTIVE, s.testPhase)
        assertEquals(4, s.numberOfQuestions)
        // The full marks come through as the text "16.0".
        assertEquals("16.0", s.testInformationData!!.testMarks)
        vm.startLiveTest()
        assertEquals(NavAction.NavigateWithData(NavRoute.LIVE_TEST, "it-mech-quiz"), vm.events.next())
        vm.openLeaderboard()
        // The leaderboard route carries both the quiz id and the title passed in as route
        // arguments.
        assertEquals(NavAction.NavigateWithParams(NavRoute.LEADERBOARD, mapOf("id" to "it-mech-quiz", "title" to "Motion quiz")), vm.events.next())
        vm.stop()
    }

    @Test
    fun aSubmittedTestShowsItsScoreAndRestartsAsANewAttempt() {
        signInEnrolled()
        val finished = takeTest("it-mech-quiz", mapOf(1 to listOf("a")))
        val vm = instructions("it-mech-quiz")
        assertEquals(TestPhase.ALREADY_SUBMITTED, vm.state.value.testPhase)
        vm.openScore()
        // The score opens for the attempt takeTest just finished.
        assertEquals(NavAction.NavigateWithData(NavRoute.SCORE, finished), vm.events.next())
        vm.restartTest()
        assertEquals(NavAction.NavigateWithData(NavRoute.LIVE_TEST, "it-mech-quiz"), vm.events.next())
        vm.stop()
        val taking = viewModelFor<app.quiz.state.TestViewModel>("quizId" to "it-mech-quiz")
        await("the new attempt") { taking.state.value.attemptId != null }
        assertTrue(taking.state.value.isResuming)
        // After the restart the live view model reports isResuming, yet it holds an attempt id
        // different from the finished one.
        assertNotEquals(finished, taking.state.value.attemptId)
        taking.stop()
    }

    @Test
    fun aSubjectiveTestLeadsToItsWorkspace() {
        signInEnrolled()
        val vm = instructions("it-mech-essay", "SUBJECTIVE")
        assertEquals(TestPhase.ACTIVE, vm.state.value.testPhase)
        // The subjective test's duration comes as the text "120".
        assertEquals("120", vm.state.value.testInformationData!!.duration)
        vm.openSubjectiveTest()
        assertEquals(NavAction.NavigateWithData(NavRoute.SUBJECTIVE_TEST, "it-mech-essay"), vm.events.next())
        vm.stop()
    }

    @Test
    fun aStudentWhoIsNotEnrolledGetsTheLock() {
        signInEnrolled(enrolled = false)
        val vm = instructions("it-mech-quiz")
        // Without an enrollment, the error titled "Locked" is what the screen shows.
        assertEquals("Locked", vm.state.value.errorMessage?.title)
        vm.stop()
    }
}
