/*
 * Wraps the server's test endpoints for a client: requesting a quiz or subjective test, starting
 * or restarting a test, fetching questions and answer details, answering, advancing, pausing,
 * completing, reading results and the leaderboard, and uploading a PDF answer sheet. Every method
 * follows one pattern: send one request through the injected HttpClient, branch on the status, and
 * either decode the body into the declared response type wrapped in a SuccessResult or hand the
 * failure to ErrorMapper. The class keeps no state between calls beyond the injected client and
 * mapper, so any order between calls is set by the caller.
 */
package app.network3

import app.api.ApiEndpoints
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.AnswerDetailResponse
import com.selvario.models.AnswerRequest
import com.selvario.models.AnswerResponse
import com.selvario.models.LeaderboardResponseWrapper
import com.selvario.models.NextQuestionResponse
import com.selvario.models.QuizRequest
import com.selvario.models.SubjectiveSubmitResponse
import com.selvario.models.SubjectiveTestAccessResponse
import com.selvario.models.SubjectiveTestStateData
import com.selvario.models.SubjectiveTestStateEnvelope
import com.selvario.models.TestCompleteResponse
import com.selvario.models.TestQuestionByOrderResponse
import com.selvario.models.TestResultResponse
import com.selvario.models.TestStartResponse
import com.selvario.models.TestStateResponseWrapper

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.withContext

/**
 * Each call runs on DispatcherProvider.getDispatcher() and returns an ApiResult. Non-2xx responses and
 * exceptions raised while sending or decoding are turned into an ErrorResult, with title and
 * message taken from errorParser.
 */
class TestApiClient(
    private val httpClient: HttpClient,
    private val errorParser: ErrorMapper
) {

    /**
     * Posts the QuizRequest to a literal path rather than one built by ApiEndpoints; unlike
     * submitAnswer and postAnswer it sets no content type itself, so how the body is encoded rests
     * on the HttpClient's own setup.
     */
    suspend fun requestQuiz(request: QuizRequest): ApiResult<TestStateResponseWrapper?> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v1/app/content/quiz") {
                    setBody(request)
                }
                if (response.status.isSuccess()) {
                    // The declared type is nullable, so the SuccessResult returned here may hold
                    // null, and callers must handle that case.
                    val result: TestStateResponseWrapper? = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    // On a non-2xx status the raw body text is given to parseErrorBody; if reading
                    // that text throws, control drops into the catch below and toErrorData builds
                    // the error instead, so either way the caller gets a title and message.
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }

    /**
     * POST with no body; the target type is non-null here, unlike requestQuiz, so a 2xx body that
     * cannot be read as TestStartResponse does not yield a SuccessResult but ends in the catch
     * branch.
     */
    suspend fun fetchTestStart(testId: String): ApiResult<TestStartResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post(ApiEndpoints.testStartPath(testId))
                if (response.status.isSuccess()) {
                    val result: TestStartResponse = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }

    /**
     * Same request shape and response type as fetchTestStart and differs only in the ApiEndpoints
     * path, so callers can handle a start and a restart result with the same code.
     */
    suspend fun fetchTestRestart(testId: String): ApiResult<TestStartResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post(ApiEndpoints.testRestartPath(testId))
                if (response.status.isSuccess()) {
                    val result: TestStartResponse = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }

    /**
     * order is placed into the path by ApiEndpoints without any range check here, so an order past
     * the last question reaches the server and comes back through the non-2xx branch if the server
     * rejects it.
     */
    suspend fun fetchQuestionByOrder(
        attemptId: String,
        order: Int
    ): ApiResult<TestQuestionByOrderResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.get(ApiEndpoints.testQuestionPath(attemptId, order))
            if (response.status.isSuccess()) {
                val result: TestQuestionByOrderResponse = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Pages through the leaderboard: cursor is passed through unchanged so a caller can fetch the
     * next page, and limit defaults to 16 entries.
     */
    suspend fun fetchLeaderboard(
        testId: String,
        cursor: String? = null,
        limit: Int? = 16
    ): ApiResult<LeaderboardResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.get(ApiEndpoints.testLeaderboardPath(testId)) {
                // Ktor's parameter() adds nothing for a null value, so with the defaults the query
                // carries limit=16 and no cursor; passing limit = null drops the limit as well and
                // leaves the page size to the server.
                parameter("cursor", cursor)
                parameter("limit", limit)
            }
            if (response.status.isSuccess()) {
                val result: LeaderboardResponseWrapper = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Records an answer with PATCH on the attempt's answer path; postAnswer sends the same
     * AnswerRequest by POST to the check-answer path and decodes the same AnswerResponse type, so
     * the two differ only in method and endpoint, not payload.
     */
    suspend fun submitAnswer(
        attemptId: String,
        request: AnswerRequest
    ): ApiResult<AnswerResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.patch(ApiEndpoints.attemptAnswerPath(attemptId)) {
                // Declares the body as JSON for this request; requestQuiz, requestSubjectiveTest
                // and submitRemainingTime set no content type of their own.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.isSuccess()) {
                val result: AnswerResponse = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Same body, headers and result type as submitAnswer, but sent as POST to the check-answer
     * path of the attempt.
     */
    suspend fun postAnswer(
        attemptId: String,
        request: AnswerRequest
    ): ApiResult<AnswerResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.post(ApiEndpoints.attemptCheckAnswerPath(attemptId)) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.isSuccess()) {
                val result: AnswerResponse = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Only attemptId is sent, with an empty POST body, so which question comes next is not chosen
     * on the client side.
     */
    suspend fun fetchNextQuestion(attemptId: String): ApiResult<NextQuestionResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post(ApiEndpoints.attemptNextQuestionPath(attemptId))
                if (response.status.isSuccess()) {
                    val result: NextQuestionResponse = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }

    /**
     * POST with no body to the attempt's complete path; the result is decoded as
     * TestCompleteResponse, the same type submitRemainingTime returns.
     */
    suspend fun completeTest(attemptId: String): ApiResult<TestCompleteResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post(ApiEndpoints.attemptCompletePath(attemptId))
                if (response.status.isSuccess()) {
                    val result: TestCompleteResponse = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }

    /**
     * Sends remainingSeconds to the attempt's pause path and decodes the reply as
     * TestCompleteResponse; the value is not checked here, so zero or a negative number is sent as
     * given.
     */
    suspend fun submitRemainingTime(
        attemptId: String,
        remainingSeconds: Int
    ): ApiResult<TestCompleteResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.patch(ApiEndpoints.attemptPausePath(attemptId)) {
                // The body is a one-entry map keyed by the literal "remainingSeconds", for example
                // remainingSeconds = 95 gives the map remainingSeconds to 95, so renaming the key
                // changes what the server receives.
                setBody(mapOf("remainingSeconds" to remainingSeconds))
            }
            if (response.status.isSuccess()) {
                val result: TestCompleteResponse = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Pages through an attempt's results the same way fetchLeaderboard pages the leaderboard, with
     * null values left out of the query and a default limit of 20 instead of 16.
     */
    suspend fun fetchTestResult(
        attemptId: String,
        cursor: String? = null,
        limit: Int? = 20
    ): ApiResult<TestResultResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.get(ApiEndpoints.attemptResultPath(attemptId)) {
                parameter("cursor", cursor)
                parameter("limit", limit)
            }
            if (response.status.isSuccess()) {
                val result: TestResultResponse = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    // ---------- Subjective helpers ----------

    suspend fun requestSubjectiveTest(request: QuizRequest): ApiResult<SubjectiveTestAccessResponse?> {
        // Mirrors requestQuiz against a literal subjective path, with the same QuizRequest body
        // and no content type of its own, and returns a nullable SubjectiveTestAccessResponse that
        // may be null on success.
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v1/app/content/subjective") {
                    setBody(request)
                }
                if (response.status.isSuccess()) {
                    val result: SubjectiveTestAccessResponse? = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }
    }

    /**
     * Decodes the 2xx body as a SubjectiveTestStateEnvelope and returns only its data field, so
     * callers never see the envelope itself.
     */
    suspend fun fetchSubjectiveTestState(testId: String): ApiResult<SubjectiveTestStateData> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.get(ApiEndpoints.subjectiveTestPath(testId))
                if (response.status.isSuccess()) {
                    val envelope: SubjectiveTestStateEnvelope = response.body()
                    // return@withContext leaves the lambda early with fixed title and message
                    // strings when data is null, so a 2xx response without data is reported as an
                    // ErrorResult that bypasses errorParser, unlike the nullable-result calls,
                    // which pass null through as success.
                    val data = envelope.data ?: return@withContext ApiResult.ErrorResult(
                        "Error",
                        "Test data not found"
                    )
                    ApiResult.SuccessResult(data)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }
    }

    /**
     * Sends fileBytes as a multipart form with two parts: a title field holding fileName, and a
     * file part labelled application/pdf whose Content-Disposition carries fileName; the bytes are
     * not inspected, so that label is sent whatever the content is.
     */
    suspend fun uploadSubjectiveSheet(
        testId: String,
        fileBytes: ByteArray,
        fileName: String,
        onProgress: (Float) -> Unit
    ): ApiResult<SubjectiveSubmitResponse?> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.submitFormWithBinaryData(
                    url = ApiEndpoints.subjectiveTestSubmitPath(testId),
                    formData = formData {
                        append("title", fileName)
                        append("file", fileBytes, Headers.build {
                            append(HttpHeaders.ContentType, "application/pdf")
                            append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                        })
                    }
                ) {
                    // Reports the uploaded fraction once the total size is known
                    onUpload { bytesSentTotal, contentLength ->
                        if (contentLength != null && contentLength > 0) {
                            // Dividing bytes sent by total length gives a fraction from 0 to 1,
                            // for example 512 of 2048 bytes gives 0.25; the null and zero check
                            // means no callback is made when the length is unknown and no division
                            // by zero happens.
                            onProgress(bytesSentTotal.toFloat() / contentLength)
                        }
                    }
                }
                if (response.status.isSuccess()) {
                    // The result type is nullable, so a 2xx reply with a null body reaches the
                    // caller as a SuccessResult holding null.
                    val result: SubjectiveSubmitResponse? = response.body()
                    ApiResult.SuccessResult(result)
                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }
    }

    /**
     * A null body on success is passed through inside SuccessResult, not reported as an error.
     */
    suspend fun fetchAnswerDetail(
        attemptId: String,
        order: Int
    ): ApiResult<AnswerDetailResponse?> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // Builds the question-detail path from the same attemptId and order pair that
            // fetchQuestionByOrder takes, so both calls address the same question of an attempt.
            val response = httpClient.get(ApiEndpoints.testQuestionDetailPath(attemptId, order))
            if (response.status.isSuccess()) {
                val result: AnswerDetailResponse? = response.body()
                ApiResult.SuccessResult(result)
            } else {
                val errorData = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }
}
