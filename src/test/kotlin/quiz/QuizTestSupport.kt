/*
 * Helpers shared by the quiz tests. signInEnrolled puts a student on the shared server context and
 * saves a token; the tests call it before building any view model. viewModelFor builds view models
 * through Koin, with the route arguments in a SavedStateHandle. await polls view-model state until
 * a condition holds, and next reads one navigation action from a flow. stop cancels a view model's
 * scope. takeTest strings these together to run a full attempt and returns its id.
 */
package quiz

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.nav.NavAction
import app.storage2.KeyValueStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import stubs.StudentRecord

/** Signs a new student in on the stand-in, enrolled in the course that holds the tests; returns the id. */
fun signInEnrolled(name: String = "Quiz Student", enrolled: Boolean = true): String {
    // The nanoTime suffix gives each call its own student id, so students made by different tests
    // on the shared context stay apart.
    val id = "quiz-${System.nanoTime()}"
    val ctx = TestApp.server.ctx
    ctx.students[id] = StudentRecord(id, "9800000009", "secret", name)
    // With enrolled = false no enrollment entry is made at all, which is how the lock test gets an
    // unenrolled student.
    if (enrolled) ctx.enrollments[id] = mutableSetOf("c-phys-1")
    // The issued token goes into the Koin KeyValueStore under "token".
    TestApp.koin.get<KeyValueStore>().save("token", ctx.issueToken(id))
    return id
}

/** The view model X as the program builds it, with its route's arguments. */
inline fun <reified X : Any> viewModelFor(vararg args: Pair<String, Any?>): X =
    TestApp.koin.get { parametersOf(SavedStateHandle(mapOf(*args))) }

/**
 * Checks the condition before each 50 ms sleep, so a condition that already holds returns at once.
 * When the deadline passes first, check throws IllegalStateException naming what.
 */
fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/**
 * Blocks until the flow emits and gives the first value; after 10 s withTimeout throws instead.
 */
fun Flow<NavAction>.next(): NavAction = runBlocking { withTimeout(10_000) { first() } }

/**
 * Cancels the coroutines launched in viewModelScope; every test calls this when it is done with a
 * view model.
 */
fun ViewModel.stop() = viewModelScope.cancel()

/**
 * Takes the test [testId] through its view model: for each order, the options to pick (or, for a
 * fill-in question, the text), moving on with the question list; then submits. Gives the attempt id.
 */
fun takeTest(testId: String, answers: Map<Int, List<String>>): String {
    val vm = viewModelFor<app.quiz.state.TestViewModel>("quizId" to testId)
    // Answers can only be given once the attempt exists and the view model is idle.
    await("the attempt") { vm.state.value.attemptId != null && vm.state.value.isIdle }
    // toSortedMap visits the orders in ascending order. For example, {4, 1, 2} is taken as 1, 2,
    // 4. It navigates only when the wanted order is not already the current question.
    answers.toSortedMap().forEach { (order, picks) ->
        if (order != vm.state.value.currentQuestionOrder) {
            vm.navigateToQuestion(order)
            await("question $order") { vm.state.value.currentQuestionOrder == order && vm.state.value.isIdle }
        }
        // For a fill_blank question, single() throws unless the list holds exactly one entry. Any
        // other type selects each pick in turn.
        if (vm.state.value.currentQuestion?.type == "fill_blank") vm.updateTextAnswer(picks.single())
        else picks.forEach { vm.selectAnswer(it) }
    }
    vm.submitTest()
    val attemptId = vm.state.value.attemptId!!
    // The check fails unless submitting emits exactly the score route carrying this attempt id.
    check(vm.events.next() == NavAction.NavigateWithData(app.nav.NavRoute.SCORE, attemptId))
    vm.stop()
    return attemptId
}
