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

// ─── Video ────────────────────────────────────────────────────────────────────

class VideoFetcher(
    private val request: VideoRequest,
    private val apiClient: ContentApiClient,
) {
    /**
     * Returns an ApiResult on every path but cancellation, which is thrown on. Non-2xx statuses
     * map through the error body, and any other Exception from the call or decoding maps through
     * the catch.
     */
    suspend fun runSuspend(): ApiResult<VideoRes> = try {
        println("[API-DEBUG] getVideoAccess -> POST v1/app/content/video id=${request.id}")
        val response = apiClient.getHttpClient().post {
            url("v1/app/content/video")
            setBody(request)
        }
        println("[API-DEBUG] getVideoAccess <- HTTP ${response.status}")
        if (response.status.isSuccess()) {
            // Decoded as a nullable VideoRes before wrapping in SuccessResult.
            ApiResult.SuccessResult(response.body<VideoRes?>())
        } else {
            val body = response.bodyAsText()
            // The log is cut to 400 characters, but the mapper parses the whole body.
            println("[API-DEBUG] getVideoAccess error body: ${body.take(400)}")
            val err = apiClient.getErrorMapper().parseErrorBody(body)
            ApiResult.ErrorResult(err.title, err.message)
        }
    } catch (e: CancellationException) {
        // A cancelled caller stops here rather than receiving an error result.
        throw e
    } catch (e: Exception) {
        println("[API-DEBUG] getVideoAccess EXCEPTION: ${e::class.simpleName}: ${e.message}")
        val err = apiClient.getErrorMapper().toErrorData(e)
        ApiResult.ErrorResult(err.title, err.message)
    }
}
