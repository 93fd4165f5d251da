/*
 * Fetches an instructor's details over HTTP and turns every outcome into an ApiResult instead of
 * letting failures escape. The request runs on the dispatcher from DispatcherProvider. A
 * non-success status has its raw body text parsed into an error title and message. A success
 * response is decoded as the wrapper type and only its data is returned. Any Exception thrown
 * along the way is converted into the same error shape by the ErrorMapper.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.InstructorScreenResponse
import com.selvario.models.InstructorScreenResponseWrapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class InstructorRepository(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper
) {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    suspend fun getInstructorDetails(instructorId: String): ApiResult<InstructorScreenResponse> {
        return withContext(DispatcherProvider.getDispatcher()) {

            try {
                val response: HttpResponse = client.get {
                    url("v1/instructor/details")
                    parameter("instructorId", instructorId)
                }

                // The status is checked before decoding, so an error payload is never deserialized
                // as the success wrapper.
                if (!response.status.isSuccess()) {
                    val body = response.bodyAsText()
                    val error = errorMapper.parseErrorBody(body)
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }

                // Decoding failures here throw and fall through to the catch below rather than
                // returning a partial result.
                val wrapper = response.body<InstructorScreenResponseWrapper>()

                ApiResult.SuccessResult(
                    data = wrapper.data
                )
            } catch (e: Exception) {
                // This also covers exceptions from the request itself and from parseErrorBody
                // above.
                val error = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(error.title, error.message)
            }


        }
    }
}
