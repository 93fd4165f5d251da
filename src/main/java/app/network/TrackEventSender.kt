/*
 * Posts a list of track events as one batch request and turns the outcome into an ApiResult, so
 * failures come back as error results rather than thrown exceptions. The call runs on the
 * dispatcher from DispatcherProvider, and non-success responses and caught exceptions are both
 * handed to the error mapper for a title and message.
 */
package app.network

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.BatchTrackEventRequest
import com.selvario.models.TrackEventRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class TrackEventSender(
    private val client: HttpClient,
    private val errorParser: ErrorMapper
) {
    suspend fun sendBatch(
        events: List<TrackEventRequest>
    ): ApiResult<String> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = client.post {
                url("v1/events/track/batch")
                setBody(BatchTrackEventRequest(events))
            }

            if (response.status.isSuccess()) {
                // Only the count is reported and the response body is not read, e.g. three events
                // give "3 events sent".
                ApiResult.SuccessResult("${events.size} events sent")
            } else {
                // The raw body text is parsed because the server's error format is left to the
                // mapper.
                val errorBody = response.bodyAsText()
                val errorData = errorParser.parseErrorBody(errorBody)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            // Exceptions thrown while sending or reading the response are mapped here.
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }
}
