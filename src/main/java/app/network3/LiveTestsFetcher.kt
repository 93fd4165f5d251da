/*
 * Fetches the live tests listing from v1/app/live and wraps the outcome in ApiResult, on the
 * dispatcher from DispatcherProvider. A success body is deserialized into LiveTestsResponse.
 * ErrorMapper turns either an error body's text or a thrown exception into the title and message
 * of an ErrorResult.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.LiveTestsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class LiveTestsFetcher(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    suspend fun fetchLiveTests(): ApiResult<LiveTestsResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = client.get {
                url("v1/app/live")
            }

            if (response.status.isSuccess()) {
                val data = response.body<LiveTestsResponse>()
                ApiResult.SuccessResult(data)
            } else {
                // The error body is read as plain text so that ErrorMapper gets the raw string to
                // parse.
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        } catch (e: Exception) {
            // This covers failures of the request, of deserializing the success body, and of
            // reading or parsing an error body.
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }
}
