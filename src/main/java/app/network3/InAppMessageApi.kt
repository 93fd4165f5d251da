/*
 * Wraps two in-app message HTTP calls on the injected Ktor client, each run on the dispatcher from
 * DispatcherProvider. Fetching maps a 2xx response to ApiResult.SuccessResult, and a non-2xx
 * status or any thrown exception to ApiResult.ErrorResult through the ErrorMapper. Event posting
 * returns nothing and swallows exceptions, so callers cannot learn whether it succeeded.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.InAppMessageEventRequest
import com.selvario.models.InAppMessagesResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class InAppMessageApi(
    private val httpClient: HttpClient,
    private val errorParser: ErrorMapper
) {
    suspend fun fetchInAppMessages(placement: String): ApiResult<InAppMessagesResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.get("v1/app/in-app-messages") {
                    // The placement argument is sent under the query name platform.
                    parameter("platform", placement)
                }

                // A non-2xx body is read as plain text and turned into a title and message, rather
                // than decoded as InAppMessagesResponse.
                if (!response.status.isSuccess()) {
                    val errorBody =
                        errorParser.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(errorBody.title, errorBody.message)
                }

                return@withContext ApiResult.SuccessResult(response.body<InAppMessagesResponse>())
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    suspend fun sendInAppMessageEvent(messageId: String, eventType: String) {
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                // The response status is never checked, so a non-2xx reply finishes the same way
                // as a success.
                httpClient.post("v1/app/in-app-messages/$messageId/event") {
                    contentType(ContentType.Application.Json)
                    setBody(InAppMessageEventRequest(eventType))
                }
            } catch (e: Exception) {
                // Failures are ignored
            }
        }
    }
}
