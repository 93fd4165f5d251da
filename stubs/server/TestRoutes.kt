/*
 * Stand-in for the platform's test endpoints. MCQ and practice tests: the test's information and
 * the student's latest attempt, starting (or resuming) and restarting attempts, questions by order,
 * answers, grading (+positive marks for a right answer, -negative marks for a wrong one, 0 for a
 * blank), totals and percentage, results held back until the result date, and the leaderboard
 * (score down, then time up). Subjective tests: the question and solution PDFs, answer uploads
 * within the window and their lateness. Tests, questions, answer keys and other students' finished
 * attempts come from stubs/data/tests.json, keyed by the catalog item id; its dates are minutes
 * from the stand-in's start. Attempts and submissions live in memory.
 */
package stubs

import com.selvario.models.AnswerDetailOption
import com.selvario.models.AnswerDetailResponse
import com.selvario.models.AnswerRequest
import com.selvario.models.AnswerResponse
import com.selvario.models.CurrentAttemptInfo
import com.selvario.models.ErrorWrapper
import com.selvario.models.LeaderboardEntry
import com.selvario.models.LeaderboardResponseWrapper
import com.selvario.models.NextQuestionResponse
import com.selvario.models.PdfRefInfo
import com.selvario.models.QuestionStatusItem
import com.selvario.models.QuizRequest
import com.selvario.models.ResumedAnswer
import com.selvario.models.SavedSelection
import com.selvario.models.SubjectiveAttemptInfo
import com.selvario.models.SubjectiveSubmitData
import com.selvario.models.SubjectiveSubmitResponse
import com.selvario.models.SubjectiveTestAccessData
import com.selvario.models.SubjectiveTestAccessResponse
import com.selvario.models.SubjectiveTestInfo
import com.selvario.models.SubjectiveTestStateData
import com.selvario.models.SubjectiveTestStateEnvelope
import com.selvario.models.SubmissionWindow
import com.selvario.models.TestAnswerResult
import com.selvario.models.TestCompleteResponse
import com.selvario.models.TestOverview
import com.selvario.models.TestQuestion
import com.selvario.models.TestQuestionByOrderResponse
import com.selvario.models.TestResultResponse
import com.selvario.models.TestStartResponse
import com.selvario.models.TestStateResponse
import com.selvario.models.TestStateResponseWrapper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.io.readByteArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
private class TestsSeed(val tests: List<TestSeed>, val subjective: List<SubjectiveSeed>, val attempts: List<SeedAttempt>)

/** An MCQ or practice test; each question is a TestQuestion with its answer key beside it. */
@Serializable
private class TestSeed(
    @SerialName("_id") val id: String, val courseId: String, val title: String, val description: String? = null,
    val instruction: String? = null, val practice: Boolean = false, val duration: Int? = null,
    val startsInMinutes: Long? = null, val endsInMinutes: Long? = null, val resultInMinutes: Long? = null,
    val questionsFrom: String? = null, val questions: List<JsonObject> = emptyList()
)

@Serializable
private class AnswerKey(val correctOptionIds: List<String> = emptyList(), val correctAnswerText: String? = null)

@Serializable
private class SubjectiveSeed(
    @SerialName("_id") val id: String, val courseId: String, val title: String, val description: String? = null,
    val instruction: String? = null, val durationMinutes: Int? = null, val totalMarks: Double? = null,
    val startsInMinutes: Long? = null, val endsInMinutes: Long? = null, val resultInMinutes: Long? = null,
    val lateMinutes: Long = 0
)

/** Another student's finished attempt, for the leaderboard. */
@Serializable
private class SeedAttempt(val testId: String, val name: String, val timeTaken: Int, val answers: List<AnswerRequest>)

private class Question(val q: TestQuestion, val key: AnswerKey)

private class TestDef(val seed: TestSeed, val questions: List<Question>, val start: Instant?, val end: Instant?, val result: Instant?) {
    val totalMarks: Double get() = questions.sumOf { it.q.positiveMarks ?: 0.0 }
    fun resultsOut(now: Instant) = result == null || !now.isBefore(result)
}

private class Attempt(val id: String, val test: TestDef, val studentId: String, val name: String, val startedAt: Instant) {
    val answers = ConcurrentHashMap<Int, AnswerRequest>()
    @Volatile var status = "in_progress"
    @Volatile var order = 1
    /** The remaining seconds the app last reported, and when. */
    @Volatile var remaining: Int? = test.seed.duration
    @Volatile var syncedAt: Instant = startedAt
    @Volatile var completedAt: Instant? = null
    @Volatile var timeTaken: Int? = null
}

private class Grade(val status: String, val isCorrect: Boolean, val marks: Double)

private fun grade(question: Question, answer: AnswerRequest?): Grade {
    if (answer == null || (answer.selectedOptionIds.isEmpty() && answer.textAnswer.isBlank())) return Grade("skipped", false, 0.0)
    val key = question.key
    val correct = if (key.correctAnswerText != null) answer.textAnswer.trim().equals(key.correctAnswerText, ignoreCase = true)
    else answer.selectedOptionIds.toSet() == key.correctOptionIds.toSet()
    return Grade("answered", correct, if (correct) question.q.positiveMarks ?: 0.0 else -(question.q.negativeMarks ?: 0.0))
}

private fun Attempt.grades() = test.questions.mapIndexed { i, q -> grade(q, answers[i + 1]) }
private fun Attempt.score() = grades().sumOf { it.marks }
private fun Attempt.percentage() = (score() * 10000 / test.totalMarks).roundToInt() / 100.0

private class Submission(val id: String, val title: String, val bytes: ByteArray, val submittedAt: Instant, val lateBySeconds: Long)

/** A one-page PDF showing [text] (ASCII). */
private fun pdfOf(text: String): ByteArray = notePdf(listOf(text))

fun Route.testRoutes(ctx: StubContext) {
    val json = ctx.json
    val seed = ctx.seed<TestsSeed>("tests.json")
    val started = Instant.now()
    fun at(minutes: Long?) = minutes?.let { started.plusSeconds(it * 60) }
    val questionSets = seed.tests.associate { it.id to it.questions }
    val tests = seed.tests.associate { t ->
        val questions = questionSets.getValue(t.questionsFrom ?: t.id)
            .map { Question(json.decodeFromJsonElement(it), json.decodeFromJsonElement(it)) }
        t.id to TestDef(t, questions, at(t.startsInMinutes), at(t.endsInMinutes), at(t.resultInMinutes))
    }
    val subjective = seed.subjective.associateBy { it.id }
    val packages = ctx.seed<JsonObject>("catalog.json")["packages"]?.jsonArray.orEmpty().associate { p ->
        p.jsonObject["_id"]!!.jsonPrimitive.content to p.jsonObject["courseIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
    }
    val attempts = ConcurrentHashMap<String, Attempt>()
    seed.attempts.forEachIndexed { i, s ->
        val attempt = Attempt("seed-attempt-${i + 1}", tests.getValue(s.testId), "seed-student-${i + 1}", s.name, started.minusSeconds(3600L + 60 * i))
        s.answers.forEach { attempt.answers[it.order] = it }
        attempt.status = "completed"
        attempt.timeTaken = s.timeTaken
        attempt.completedAt = attempt.startedAt.plusSeconds(s.timeTaken.toLong())
        attempts[attempt.id] = attempt
    }
    // "studentId/testId" → the student's answer to a subjective test
    val submissions = ConcurrentHashMap<String, Submission>()

    suspend fun ApplicationCall.refuse(status: HttpStatusCode, title: String, message: String) =
        respond(status, ErrorWrapper(status.value, title, message))

    fun enrolled(studentId: String, courseId: String): Boolean {
        val owned = ctx.enrollments[studentId].orEmpty()
        return courseId in owned || owned.any { courseId in packages[it].orEmpty() }
    }

    fun ApplicationCall.origin() = "http://${request.local.localAddress}:${request.local.localPort}/"

    /** The signed-in student and the test of the request, or null once a refusal is sent. */
    suspend fun ApplicationCall.openTest(id: String?): Pair<StudentRecord, TestDef>? {
        val student = with(ctx) { student() } ?: return null
        val test = tests[id] ?: return null.also { refuse(HttpStatusCode.NotFound, "Not found", "There is no such test.") }
        if (!enrolled(student.id, test.seed.courseId)) return null.also { refuse(HttpStatusCode.Forbidden, "Locked", "Enroll in the course to take this test.") }
        return student to test
    }

    suspend fun ApplicationCall.openSubjective(id: String?): Pair<StudentRecord, SubjectiveSeed>? {
        val student = with(ctx) { student() } ?: return null
        val test = subjective[id] ?: return null.also { refuse(HttpStatusCode.NotFound, "Not found", "There is no such test.") }
        if (!enrolled(student.id, test.courseId)) return null.also { refuse(HttpStatusCode.Forbidden, "Locked", "Enroll in the course to take this test.") }
        return student to test
    }

    /** The student's own attempt of the request; [inProgress] refuses a submitted one. */
    suspend fun ApplicationCall.ownAttempt(inProgress: Boolean): Attempt? {
        val student = with(ctx) { student() } ?: return null
        val attempt = attempts[parameters["attemptId"]]?.takeIf { it.studentId == student.id }
            ?: return null.also { refuse(HttpStatusCode.NotFound, "Not found", "There is no such attempt.") }
        if (inProgress && attempt.status != "in_progress") return null.also { refuse(HttpStatusCode.Conflict, "Already submitted", "This attempt has already been submitted.") }
        return attempt
    }

    /** A finished attempt whose results are out, or null once a refusal is sent. */
    suspend fun ApplicationCall.gradedAttempt(): Attempt? {
        val attempt = ownAttempt(inProgress = false) ?: return null
        if (attempt.status != "completed") return null.also { refuse(HttpStatusCode.Conflict, "Not submitted", "Submit the test to see its result.") }
        if (!attempt.test.resultsOut(Instant.now())) return null.also { refuse(HttpStatusCode.Forbidden, "Please wait for results", "Results will be published on ${attempt.test.result}.") }
        return attempt
    }

    fun latestAttempt(studentId: String, testId: String) = attempts.values
        .filter { it.studentId == studentId && it.test.seed.id == testId && it.status != "abandoned" }
        .maxByOrNull { it.startedAt }

    fun newAttempt(student: StudentRecord, test: TestDef, now: Instant) =
        Attempt(UUID.randomUUID().toString(), test, student.id, student.name, now).also { attempts[it.id] = it }

    /** The question at [order] with the student's saved answer and without its key. */
    fun Attempt.question(order: Int): TestQuestion? = test.questions.getOrNull(order - 1)?.let { q ->
        val saved = answers[order]
        q.q.copy(
            explanation = null, explanationImageUrl = null, solutionVideoUrl = null,
            savedSelection = saved?.let { SavedSelection(it.selectedOptionIds, it.textAnswer, grade(q, it).status) },
        )
    }

    fun Attempt.statusList() = List(test.questions.size) { i ->
        QuestionStatusItem(i + 1, answers[i + 1]?.let { grade(test.questions[i], it).status } ?: "not_visited")
    }

    fun startResponse(attempt: Attempt, resuming: Boolean, now: Instant): TestStartResponse {
        val test = attempt.test
        // Time away from the test is not counted; an end date cuts the time left short.
        val remaining = attempt.remaining?.let { left -> test.end?.let { minOf(left.toLong(), Duration.between(now, it).seconds).toInt() } ?: left }
        attempt.remaining = remaining
        attempt.syncedAt = now
        return TestStartResponse(
            success = true, attemptId = attempt.id, question = attempt.question(attempt.order),
            currentQuestionOrder = attempt.order, totalQuestions = test.questions.size, duration = test.seed.duration,
            answers = attempt.answers.values.sortedBy { it.order }.map {
                ResumedAnswer(test.questions[it.order - 1].q.id, it.order, it.selectedOptionIds, it.textAnswer, grade(test.questions[it.order - 1], it).status)
            },
            isResuming = resuming, elapsedSecs = test.seed.duration?.let { it - (remaining ?: it) },
            remainingSeconds = remaining, isPracticeMode = test.seed.practice,
        )
    }

    fun SubjectiveSeed.info(now: Instant, origin: String): SubjectiveTestInfo {
        val results = at(resultInMinutes)?.let { !now.isBefore(it) } ?: true
        return SubjectiveTestInfo(
            id = id, title = title, description = description, instruction = instruction,
            questionPdf = PdfRefInfo("pdf-q-$id", title, "${origin}v1/files/tests/$id/question.pdf"),
            solutionPdf = if (results) PdfRefInfo("pdf-s-$id", "$title: solution", "${origin}v1/files/tests/$id/solution.pdf") else null,
            startDate = at(startsInMinutes)?.toString(), endDate = at(endsInMinutes)?.toString(), resultDate = at(resultInMinutes)?.toString(),
            durationMinutes = durationMinutes, totalMarks = totalMarks,
        )
    }

    fun SubjectiveSeed.window(now: Instant): SubmissionWindow {
        val start = at(startsInMinutes)
        val end = at(endsInMinutes)
        return when {
            start != null && now.isBefore(start) -> SubmissionWindow(false, "The test opens at $start.")
            end != null && now.isAfter(end.plusSeconds(lateMinutes * 60)) -> SubmissionWindow(false, "The deadline has passed.")
            end != null && now.isAfter(end) -> SubmissionWindow(true, "The deadline has passed; a late answer is marked late.")
            else -> SubmissionWindow(true)
        }
    }

    fun Submission.info(origin: String) = SubjectiveAttemptInfo(
        id = id, answerPdf = PdfRefInfo("pdf-a-$id", title, "${origin}v1/files/subjective/$id/answer.pdf"),
        submittedAt = submittedAt.toString(), isLateSubmission = lateBySeconds > 0, lateBySeconds = lateBySeconds.toInt(), status = "submitted",
    )

    fun subjectiveState(student: StudentRecord, test: SubjectiveSeed, origin: String): SubjectiveTestStateData {
        val now = Instant.now()
        return SubjectiveTestStateData(
            test = test.info(now, origin), submissionWindow = test.window(now),
            resultVisible = at(test.resultInMinutes)?.let { !now.isBefore(it) } ?: true,
            attempt = submissions["${student.id}/${test.id}"]?.info(origin),
        )
    }

    post("v1/app/content/quiz") {
        val (student, test) = call.openTest(call.receive<QuizRequest>().id) ?: return@post
        val now = Instant.now()
        val latest = latestAttempt(student.id, test.seed.id)
        val status = when {
            test.start != null && now.isBefore(test.start) -> "upcoming"
            test.end != null && !now.isBefore(test.end) -> "ended"
            else -> "live"
        }
        val overview = TestOverview(
            id = test.seed.id, title = test.seed.title, description = test.seed.description, instruction = test.seed.instruction,
            status = status, startDate = test.start?.toString(), isLiveTest = test.end != null, endDate = test.end?.toString(),
            resultDate = test.result?.toString(), duration = test.seed.duration, totalQuestions = test.questions.size, totalMarks = test.totalMarks,
        )
        val current = latest?.let {
            CurrentAttemptInfo(
                attemptId = it.id, attemptStatus = it.status, startedAt = it.startedAt.toString(), timeTaken = it.timeTaken,
                showLeaderboard = it.status == "completed" && test.resultsOut(now), resultsAvailable = test.resultsOut(now),
            )
        }
        call.respond(TestStateResponseWrapper(200, "OK", TestStateResponse(true, overview, latest?.statusList(), current)))
    }

    post("v1/student/tests/{id}/start") {
        val (student, test) = call.openTest(call.parameters["id"]) ?: return@post
        val now = Instant.now()
        if (test.start != null && now.isBefore(test.start)) return@post call.refuse(HttpStatusCode.Forbidden, "Not started", "This test opens at ${test.start}.")
        val resumed = latestAttempt(student.id, test.seed.id)?.takeIf { it.status == "in_progress" }
        if (resumed == null && test.end != null && !now.isBefore(test.end)) return@post call.refuse(HttpStatusCode.Forbidden, "Test ended", "This test has ended.")
        call.respond(startResponse(resumed ?: newAttempt(student, test, now), resumed != null, now))
    }

    post("v1/student/tests/{id}/restart") {
        val (student, test) = call.openTest(call.parameters["id"]) ?: return@post
        val now = Instant.now()
        if (test.end != null && !now.isBefore(test.end)) return@post call.refuse(HttpStatusCode.Forbidden, "Test ended", "This test has ended.")
        attempts.values.filter { it.studentId == student.id && it.test === test && it.status == "in_progress" }.forEach { it.status = "abandoned" }
        call.respond(startResponse(newAttempt(student, test, now), false, now))
    }

    get("v1/student/tests/attempts/{attemptId}/question/{order}") {
        val attempt = call.ownAttempt(inProgress = true) ?: return@get
        val order = call.parameters["order"]?.toIntOrNull() ?: 0
        val question = attempt.question(order) ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "There is no question $order.")
        attempt.order = order
        call.respond(TestQuestionByOrderResponse(true, order, question))
    }

    patch("v1/student/tests/attempts/{attemptId}/answer") {
        val attempt = call.ownAttempt(inProgress = true) ?: return@patch
        val answer = call.receive<AnswerRequest>()
        val question = attempt.test.questions.getOrNull(answer.order - 1)
            ?: return@patch call.refuse(HttpStatusCode.BadRequest, "Invalid input", "There is no question ${answer.order}.")
        attempt.answers[answer.order] = answer
        call.respond(AnswerResponse(success = true, message = "Answer saved", status = grade(question, answer).status))
    }

    post("v1/student/tests/attempts/{attemptId}/check-answer") {
        val attempt = call.ownAttempt(inProgress = true) ?: return@post
        if (!attempt.test.seed.practice) return@post call.refuse(HttpStatusCode.Forbidden, "Not allowed", "Answers are shown with the result.")
        val answer = call.receive<AnswerRequest>()
        val question = attempt.test.questions.getOrNull(answer.order - 1)
            ?: return@post call.refuse(HttpStatusCode.BadRequest, "Invalid input", "There is no question ${answer.order}.")
        attempt.answers[answer.order] = answer
        val g = grade(question, answer)
        call.respond(
            AnswerResponse(
                success = true, status = g.status, isCorrect = g.isCorrect, marksObtained = g.marks,
                correctOptionIds = question.key.correctOptionIds, correctAnswerText = question.key.correctAnswerText,
                explanation = question.q.explanation, explanationImageUrl = question.q.explanationImageUrl, solutionVideoUrl = question.q.solutionVideoUrl,
            )
        )
    }

    post("v1/student/tests/attempts/{attemptId}/next-question") {
        val attempt = call.ownAttempt(inProgress = true) ?: return@post
        val total = attempt.test.questions.size
        if (attempt.order >= total) return@post call.respond(NextQuestionResponse(true, false, totalQuestions = total, message = "That was the last question."))
        attempt.order++
        call.respond(NextQuestionResponse(true, true, attempt.order, total, attempt.question(attempt.order)))
    }

    patch("v1/student/tests/attempts/{attemptId}/pause") {
        val attempt = call.ownAttempt(inProgress = true) ?: return@patch
        attempt.remaining = call.receive<Map<String, Int>>()["remainingSeconds"] ?: attempt.remaining
        attempt.syncedAt = Instant.now()
        call.respond(TestCompleteResponse(success = true))
    }

    post("v1/student/tests/attempts/{attemptId}/complete") {
        val attempt = call.ownAttempt(inProgress = true) ?: return@post
        val now = Instant.now()
        val sinceSync = Duration.between(attempt.syncedAt, now).seconds.toInt()
        attempt.timeTaken = attempt.test.seed.duration?.let { minOf(it, it - (attempt.remaining ?: it) + sinceSync) }
            ?: Duration.between(attempt.startedAt, now).seconds.toInt()
        attempt.completedAt = now
        attempt.status = "completed"
        val out = attempt.test.resultsOut(now)
        call.respond(
            TestCompleteResponse(
                success = out, totalMarksObtained = if (out) attempt.score() else null, percentage = if (out) attempt.percentage() else null,
                shouldShowSolution = out, resultDate = attempt.test.result?.toString(), timeTaken = attempt.timeTaken,
            )
        )
    }

    get("v1/student/tests/attempts/{attemptId}/result") {
        val attempt = call.gradedAttempt() ?: return@get
        val grades = attempt.grades()
        val from = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
        val to = minOf(grades.size, from + (call.request.queryParameters["limit"]?.toIntOrNull() ?: 20))
        val page = (from until to).map { i ->
            val q = attempt.test.questions[i]
            val answer = attempt.answers[i + 1]
            TestAnswerResult(
                order = i + 1, questionText = q.q.questionText, type = q.q.type, userSelectedOptionIds = answer?.selectedOptionIds,
                userTextAnswer = answer?.textAnswer, correctAnswerText = q.key.correctAnswerText, isCorrect = grades[i].isCorrect,
                marksObtained = grades[i].marks, correctOptionIds = q.key.correctOptionIds, explanation = q.q.explanation,
                solutionVideoUrl = q.q.solutionVideoUrl, status = grades[i].status,
            )
        }
        call.respond(
            TestResultResponse(
                success = true, attemptId = attempt.id, testId = attempt.test.seed.id, totalMarksObtained = attempt.score(),
                totalMarks = attempt.test.totalMarks, percentage = attempt.percentage(), timeTaken = attempt.timeTaken,
                startedAt = attempt.startedAt.toString(), completedAt = attempt.completedAt?.toString(), totalQuestions = grades.size,
                correctCount = grades.count { it.isCorrect }, wrongCount = grades.count { it.status == "answered" && !it.isCorrect },
                skippedCount = grades.count { it.status == "skipped" }, count = page.size, hasNextPage = to < grades.size,
                nextCursor = if (to < grades.size) to.toString() else null, answers = page,
            )
        )
    }

    get("v1/student/tests/attempts/{attemptId}/question/{order}/detail") {
        val attempt = call.gradedAttempt() ?: return@get
        val order = call.parameters["order"]?.toIntOrNull() ?: 0
        val q = attempt.test.questions.getOrNull(order - 1) ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "There is no question $order.")
        val answer = attempt.answers[order]
        val g = grade(q, answer)
        call.respond(
            AnswerDetailResponse(
                success = true, order = order, questionText = q.q.questionText, questionImageUrl = q.q.questionImageUrl, type = q.q.type,
                options = q.q.options?.map {
                    AnswerDetailOption(it.id, it.text, it.imageUrl, isCorrect = it.id in q.key.correctOptionIds, isSelected = it.id in answer?.selectedOptionIds.orEmpty())
                },
                userSelectedOptionIds = answer?.selectedOptionIds, userTextAnswer = answer?.textAnswer, correctAnswerText = q.key.correctAnswerText,
                isCorrect = g.isCorrect, marksObtained = g.marks, positiveMarks = q.q.positiveMarks, negativeMarks = q.q.negativeMarks,
                explanation = q.q.explanation, explanationImageUrl = q.q.explanationImageUrl, solutionVideoUrl = q.q.solutionVideoUrl, status = g.status,
            )
        )
    }

    get("v1/student/tests/{id}/leaderboard") {
        val (student, test) = call.openTest(call.parameters["id"]) ?: return@get
        if (!test.resultsOut(Instant.now())) return@get call.refuse(HttpStatusCode.Forbidden, "Please wait for results", "The leaderboard opens on ${test.result}.")
        // Each student's first finished attempt counts; retakes do not.
        val ranked = attempts.values.filter { it.test === test && it.status == "completed" }
            .groupBy { it.studentId }.values.map { all -> all.minBy { it.completedAt!! } }
            .sortedWith(compareByDescending<Attempt> { it.score() }.thenBy { it.timeTaken })
            .mapIndexed { i, a ->
                LeaderboardEntry(i + 1, a.studentId, a.id, a.name, null, a.score().roundToInt(), a.percentage(), a.timeTaken, a.completedAt?.toString())
            }
        val from = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
        val to = minOf(ranked.size, from + (call.request.queryParameters["limit"]?.toIntOrNull() ?: 16))
        call.respond(
            LeaderboardResponseWrapper(
                success = true, cached = false, myRank = ranked.firstOrNull { it.studentId == student.id }, hasNextPage = to < ranked.size,
                nextCursor = if (to < ranked.size) to.toString() else null, totalStudents = ranked.size, count = to - minOf(from, to),
                data = ranked.subList(minOf(from, to), to),
            )
        )
    }

    post("v1/app/content/subjective") {
        val (student, test) = call.openSubjective(call.receive<QuizRequest>().id) ?: return@post
        val state = subjectiveState(student, test, call.origin())
        call.respond(SubjectiveTestAccessResponse(200, "OK", SubjectiveTestAccessData(state.test, state.submissionWindow, state.resultVisible, state.attempt)))
    }

    get("v1/student/subjective-tests/{id}") {
        val (student, test) = call.openSubjective(call.parameters["id"]) ?: return@get
        call.respond(SubjectiveTestStateEnvelope(true, subjectiveState(student, test, call.origin())))
    }

    post("v1/student/subjective-tests/{id}/submit") {
        val (student, test) = call.openSubjective(call.parameters["id"]) ?: return@post
        val now = Instant.now()
        val window = test.window(now)
        if (!window.canSubmit) return@post call.refuse(HttpStatusCode.Forbidden, "Submission closed", window.reason ?: "Answers are not taken now.")
        var title: String? = null
        var bytes: ByteArray? = null
        call.receiveMultipart().forEachPart { part ->
            when (part) {
                is PartData.FormItem -> if (part.name == "title") title = part.value
                is PartData.FileItem -> if (part.name == "file") bytes = part.provider().readRemaining().readByteArray()
                else -> {}
            }
            part.dispose()
        }
        val pdf = bytes?.takeIf { it.isNotEmpty() } ?: return@post call.refuse(HttpStatusCode.BadRequest, "Invalid input", "No answer file was sent.")
        val lateBy = at(test.endsInMinutes)?.let { Duration.between(it, now).seconds.coerceAtLeast(0) } ?: 0
        val submission = Submission(UUID.randomUUID().toString(), title ?: "answer.pdf", pdf, now, lateBy)
        submissions["${student.id}/${test.id}"] = submission
        val info = submission.info(call.origin())
        call.respond(
            SubjectiveSubmitResponse(
                true, if (lateBy > 0) "Answer submitted late" else "Answer submitted",
                SubjectiveSubmitData(submission.id, info.submittedAt, info.isLateSubmission, info.lateBySeconds, info.answerPdf),
            )
        )
    }

    get("v1/files/tests/{id}/{file}") {
        val test = subjective[call.parameters["id"]] ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "There is no such file.")
        val text = when (call.parameters["file"]) {
            "question.pdf" -> "${test.title}: ${test.instruction ?: ""}"
            "solution.pdf" -> if (at(test.resultInMinutes)?.isAfter(Instant.now()) == true) null else "${test.title}: solution"
            else -> null
        } ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "There is no such file.")
        call.respondBytes(pdfOf(text), ContentType.Application.Pdf)
    }

    get("v1/files/subjective/{id}/answer.pdf") {
        val submission = submissions.values.firstOrNull { it.id == call.parameters["id"] }
            ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "There is no such file.")
        call.respondBytes(submission.bytes, ContentType.Application.Pdf)
    }
}
