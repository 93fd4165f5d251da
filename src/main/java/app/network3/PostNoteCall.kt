package app.network3

import app.result.ApiResult
import com.selvario.models.NoteRequest
import com.selvario.models.NoteRes
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class PostNoteCall (
    private val request: NoteRequest,
    private val source: ContentApiClient,
) {

    suspend fun runPost(): ApiResult<NoteRes> {
        return try {
            println("[API-DEBUG] getNoteAccess -> POST v1/app/content/note id=${request.id}")
            val response = source.getHttpClient().post("v1/app/content/note") {
                setBody(request)
            }

            println("[API-DEBUG] getNoteAccess <- HTTP ${response.status}")

            if (response.status.isSuccess()) {
                // Decoded as nullable NoteRes and passed to SuccessResult as is.
                val body = response.body<NoteRes?>()
                ApiResult.SuccessResult(data = body)

            } else {
                // Non-2xx bodies are read as raw text so the error mapper can build the title and
                // message; only 400 characters are logged.
                val text = response.bodyAsText()
                println("[API-DEBUG] getNoteAccess error body: ${text.take(400)}")
                val errorData = source.getErrorMapper().parseErrorBody(text)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }

        } catch (e: CancellationException) {
            // A cancelled caller stops here rather than receiving an error result.
            throw e
        } catch (e: Exception) {
            // Any other exception from the request or decoding is mapped the same way, so runPost
            // returns an ErrorResult instead of throwing.
            println("[API-DEBUG] getNoteAccess EXCEPTION: ${e::class.simpleName}: ${e.message}")
            val errorData = source.getErrorMapper().toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }
}
