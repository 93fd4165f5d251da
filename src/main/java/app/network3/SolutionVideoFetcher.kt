package app.network3

import app.result.ApiResult
import com.selvario.models.VideoRequest
import com.selvario.models.VideoRes
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

// ─── SolutionVideo ────────────────────────────────────────────────────────────

class SolutionVideoFetcher(
    private val request: VideoRequest,
    private val apiClient: ContentApiClient,
) {
    /**
     * Every failure becomes an ErrorResult instead of being thrown. Non-2xx replies are handled
     * below, and any other Exception from sending, reading or decoding is caught at the end; a
     * cancellation is thrown on.
     */
    suspend fun runSuspend(): ApiResult<VideoRes> = try {
        println("[API-DEBUG] getSolutionVideoAccess -> POST v1/app/content/solution-video id=${request.id}")
        val response = apiClient.getHttpClient().post {
            url("v1/app/content/solution-video")
            setBody(request)
        }
        println("[API-DEBUG] getSolutionVideoAccess <- HTTP ${response.status}")
        if (response.status.isSuccess()) {
            // The body is decoded as a nullable VideoRes, so SuccessResult takes a nullable value.
            ApiResult.SuccessResult(response.body<VideoRes?>())
        } else {
            val body = response.bodyAsText()
            // Only the first 400 characters are logged. The full text still goes to the mapper.
            println("[API-DEBUG] getSolutionVideoAccess error body: ${body.take(400)}")
            val err = apiClient.getErrorMapper().parseErrorBody(body)
            ApiResult.ErrorResult(err.title, err.message)
        }
    } catch (e: CancellationException) {
        // A cancelled caller stops here rather than receiving an error result.
        throw e
    } catch (e: Exception) {
        println("[API-DEBUG] getSolutionVideoAccess EXCEPTION: ${e::class.simpleName}: ${e.message}")
        val err = apiClient.getErrorMapper().toErrorData(e)
        ApiResult.ErrorResult(err.title, err.message)
    }
}
