/*
 * Takes the motion quiz, leaving question 3 unanswered, then reads the graded result on the score
 * view model. It opens question 2 from there and checks that answer on the answer-detail view
 * model.
 */
package quiz

import app.answerdetail.AnswerDetailViewModel
import app.nav.NavAction
import app.nav.NavRoute
import app.testscore.TestScoreViewModel
import kotlin.test.Test
import kotlin.test.assertEquals

/** The score of a finished attempt, graded with negative marks, and one answer in detail. */
class ScoreTest {
    @Test
    fun theScoreCountsRightWrongAndBlankAnswersAndOpensAnAnswer() {
        signInEnrolled()
        // Right (+4), wrong (-1: one of the two right options), blank (0), right (+4).
        val attemptId = takeTest("it-mech-quiz", mapOf(1 to listOf("a"), 2 to listOf("a"), 4 to listOf("a")))
        val vm = viewModelFor<TestScoreViewModel>("attemptId" to attemptId, "title" to "Motion quiz", "quizId" to "it-mech-quiz")
        await("the result") { !vm.uiStateFlow.value.isLoading }
        val result = vm.uiStateFlow.value.summary!!
        assertEquals(7.0, result.totalMarksObtained)
        assertEquals(16.0, result.totalMarks)
        // 7 of 16 marks is 7 / 16 × 100 = 43.75 percent.
        assertEquals(43.75, result.percentage)
        // Question 3 is absent from the answers map, so it counts as skipped.
        assertEquals(listOf(2, 1, 1), listOf(result.correctCount, result.wrongCount, result.skippedCount))
        // The per-answer marks come in question order: 4, -1, 0 and 4, summing to the 7 above.
        assertEquals(listOf(4.0, -1.0, 0.0, 4.0), vm.uiStateFlow.value.answers.map { it.marksObtained })

        vm.openAnswerDetail(attemptId, 2)
        // The order travels as the string "2" under second_id, beside the attempt id under id.
        assertEquals(NavAction.NavigateWithParams(NavRoute.ANSWER_DETAIL, mapOf("id" to attemptId, "second_id" to "2")), vm.uiEvents.next())
        vm.stop()

        val detail = viewModelFor<AnswerDetailViewModel>("attemptId" to attemptId, "order" to 2)
        await("the answer") { !detail.state.value.isLoading }
        val answer = detail.state.value.data!!
        assertEquals(-1.0, answer.marksObtained)
        // Options a and c are the correct ones. Only a was picked, which is why question 2 scored
        // -1.
        assertEquals(listOf("a" to true, "c" to false), answer.options!!.filter { it.isCorrect }.map { it.id to it.isSelected })
        detail.stop()
    }
}
