/*
 * Wraps the course-content endpoints in suspend calls that return ApiResult instead of throwing.
 * The JSON endpoints go through primaryClient on DispatcherProvider's dispatcher. A success status
 * deserialises the body, any other status passes the body text to ErrorMapper.parseErrorBody, and
 * any exception goes to ErrorMapper.toErrorData. Raw downloads and the playlist check use
 * downloadClient; the byte fetches let exceptions escape, while verifyPlaylist maps them like the
 * JSON calls. Notes and videos are handled by small call objects that are handed this instance.
 */
package app.network3

import app.api.ApiEndpoints
import app.data2.Helpers
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.ChapterItemsResponse
import com.selvario.models.CompleteLessonResponse
import com.selvario.models.CourseDetailContentWrapper
import com.selvario.models.ErrorData
import com.selvario.models.NoteRequest
import com.selvario.models.NoteRes
import com.selvario.models.VerifyPlaylistResponse
import com.selvario.models.VideoRequest
import com.selvario.models.VideoRes
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * primaryClient carries every JSON endpoint call, and downloadClient carries raw downloads and the
 * playlist request. getHttpClient and getErrorMapper hand out the first client and the shared
 * mapper.
 */
class ContentApiClient(
    private val primaryClient: HttpClient,
    private val downloadClient: HttpClient,
    private val errorMapper: ErrorMapper
) {

    /**
     * Unknown keys are ignored, non-strict JSON is accepted, and nulls or unknown enum values fall
     * back to property defaults where a default exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    fun getHttpClient(): HttpClient = primaryClient

    fun getErrorMapper(): ErrorMapper = errorMapper

    /**
     * Sends a POST with no body; the lesson is identified only by the path that
     * ApiEndpoints.itemCompletePath builds. The response body is read only after a success status.
     */
    suspend fun fetchCompleteLesson(lessonId: String): ApiResult<CompleteLessonResponse> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = primaryClient.post(
                    ApiEndpoints.itemCompletePath(lessonId)
                )
                if (response.status.isSuccess()) {
                    // The body type is nullable, so a JSON null payload gives a SuccessResult
                    // carrying null instead of throwing.
                    ApiResult.SuccessResult(response.body<CompleteLessonResponse?>())
                } else {
                    // A non-success status does not throw here, so the raw body text is handed to
                    // errorMapper to extract a title and message.
                    val err = errorMapper.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(err.title, err.message)
                }
            } catch (e: Exception) {
                // The try also covers body deserialisation, so a success status whose body does
                // not match CompleteLessonResponse also ends here as an ErrorResult.
                val mapped = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(mapped.title, mapped.message)
            }
        }
    }

    /**
     * Same flow as fetchCompleteLesson against the uncomplete path, decoding the same
     * CompleteLessonResponse type, including the nullable body.
     */
    suspend fun fetchUncompleteLesson(lessonId: String): ApiResult<CompleteLessonResponse> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = primaryClient.post(
                    ApiEndpoints.itemUncompletePath(lessonId)
                )
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<CompleteLessonResponse?>())
                } else {
                    val err: ErrorData = errorMapper.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(err.title, err.message)
                }
            } catch (e: Exception) {
                val mapped = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(mapped.title, mapped.message)
            }
        }
    }

    /**
     * Unlike the lesson calls, the body type here is non-null, so a null or mismatched payload
     * throws inside body and the catch turns it into an ErrorResult.
     */
    suspend fun fetchCourseDetail(courseId: String): ApiResult<CourseDetailContentWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = primaryClient.get(
                    ApiEndpoints.courseDetailPath(courseId)
                )
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<CourseDetailContentWrapper>())
                } else {
                    val err: ErrorData = errorMapper.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(err.title, err.message)
                }
            } catch (e: Exception) {
                val mapped = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(mapped.title, mapped.message)
            }
        }
    }

    /**
     * Packages decode into the same CourseDetailContentWrapper as courses; only the path from
     * ApiEndpoints differs.
     */
    suspend fun fetchPackageDetail(packageId: String): ApiResult<CourseDetailContentWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = primaryClient.get(
                    ApiEndpoints.packageDetailPath(packageId)
                )
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<CourseDetailContentWrapper>())
                } else {
                    val err = errorMapper.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(err.title, err.message)
                }
            } catch (e: Exception) {
                val mapped = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(mapped.title, mapped.message)
            }
        }
    }

    /**
     * includeMock defaults to false and is only forwarded to the path builder.
     */
    suspend fun fetchChapterItems(courseId: String, chapterId: String, includeMock: Boolean = false): ApiResult<ChapterItemsResponse> {
        // The ids go to the path builder unchanged; an empty id is not rejected here and is sent
        // in the request.
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = primaryClient.get(
                    ApiEndpoints.chapterItemPath(
                        courseId,
                        chapterId,
                        includeMock
                    )
                )
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<ChapterItemsResponse>())
                } else {
                    val err: ErrorData = errorMapper.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(err.title, err.message)
                }

            } catch (e: Exception) {
                val mapped = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(mapped.title, mapped.message)
            }

        }
    }

    /**
     * This runs on the caller's dispatcher and has no error mapping, so network and status
     * failures reach the caller as exceptions.
     */
    suspend fun fetchBytes(url: String): ByteArray {
        // The full body is buffered into one array with no progress reporting;
        // downloadBytesWithProgress covers the streamed case.
        return downloadClient.get(url).body<ByteArray>()
    }

    /**
     * Same request as fetchBytes, but on DispatcherProvider.getDispatcher(). Exceptions still propagate
     * to the caller.
     */
    suspend fun fetchRawBytes(url: String): ByteArray {
        return withContext(DispatcherProvider.getDispatcher()) {
            downloadClient.get(url).body<ByteArray>()
        }
    }

    /**
     * Stays on the caller's dispatcher and does not map errors. onProgress runs in the calling
     * coroutine once per chunk, and failures reach the caller as exceptions.
     */
    suspend fun downloadBytesWithProgress(
        url: String,
        onProgress: (Float) -> Unit
    ): ByteArray {
        // The streamed response is only valid inside execute, so the whole body must be copied out
        // before the block returns.
        return downloadClient.prepareGet(url).execute { response ->
            // Read the body in chunks, reporting the fraction received so far
            val channel = response.bodyAsChannel()
            // Null when the response has no Content-Length header.
            val total = response.contentLength()
            val output = ByteArrayOutputStream()
            // The body is read at most 8192 bytes per pass, but all of it is still held in memory
            // before being returned.
            val buffer = ByteArray(8192)
            // A Long, so the running total can pass Int.MAX_VALUE bytes without overflowing.
            var received = 0L
            while (true) {
                val read = channel.readAvailable(buffer)
                // readAvailable returns -1 once the channel is closed and fully read. A
                // zero-length read writes nothing and the loop continues.
                if (read < 0) break
                output.write(buffer, 0, read)
                received += read
                // Progress is reported only when Content-Length is present and positive; otherwise
                // onProgress is never called. For example, 8192 of 32768 bytes reports 0.25.
                if (total != null && total > 0) {
                    onProgress(received.toFloat() / total.toFloat())
                }
            }
            // Returned after end of stream. When the body length matches Content-Length, the last
            // progress value is exactly 1.0, for example 32768 of 32768 bytes.
            output.toByteArray()
        }
    }

    /**
     * Same streaming loop and results as downloadBytesWithProgress: 8192-byte reads, progress only
     * for a positive Content-Length, and the whole body returned in memory.
     */
    suspend fun downloadBytesWithProgressAlt(
        url: String,
        onProgress: (Float) -> Unit
    ): ByteArray {
        return downloadClient.prepareGet(url).execute { response ->
            // Read the body in chunks, reporting the fraction received so far
            val channel = response.bodyAsChannel()
            val total = response.contentLength()
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var received = 0L
            while (true) {
                val read = channel.readAvailable(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                received += read
                if (total != null && total > 0) {
                    onProgress(received.toFloat() / total.toFloat())
                }
            }
            output.toByteArray()
        }
    }

    /**
     * Adds no try/catch of its own, so the ApiResult and any exception handling come from
     * PostNoteCall.runPost.
     */
    suspend fun fetchNote(request: NoteRequest): ApiResult<NoteRes> {
        return withContext(DispatcherProvider.getDispatcher()) {
            // The call object receives this source, so it runs against the same clients and
            // errorMapper, on DispatcherProvider.getDispatcher().
            PostNoteCall(
                request = request,
                source = this@ContentApiClient
            ).runPost()
        }
    }

    /**
     * Same delegation pattern as fetchNote, passing this instance to VideoFetcher.
     * fetchSolutionVideo does the same with SolutionVideoFetcher and the same VideoRequest type.
     */
    suspend fun fetchVideo(request: VideoRequest): ApiResult<VideoRes> {
        return withContext(DispatcherProvider.getDispatcher()) {
            VideoFetcher(
                request = request,
                apiClient = this@ContentApiClient
            ).runSuspend()
        }
    }

    suspend fun fetchSolutionVideo(request: VideoRequest): ApiResult<VideoRes> {
        return withContext(DispatcherProvider.getDispatcher()) {
            SolutionVideoFetcher(
                request = request,
                apiClient = this@ContentApiClient
            ).runSuspend()
        }
    }

    /**
     * Downloads an HLS playlist and takes the p query value from its first #EXT-X-KEY line. That
     * value is returned only if Helpers.isAllowed accepts it with cryptoKey. Every outcome is an
     * ApiResult, including thrown exceptions.
     */
    suspend fun verifyPlaylist(url: String, cryptoKey: String): ApiResult<VerifyPlaylistResponse>{
        return withContext(DispatcherProvider.getDispatcher()){
            try {
                // The User-Agent header is set for this single request only and does not change
                // downloadClient's defaults.
                val response = downloadClient.get(url) {
                    header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                    )
                }
                // A non-success status returns straight out of withContext, so the body is never
                // parsed as a playlist.
                if (!response.status.isSuccess()) {
                    val err = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(err.title, err.message)
                }
                // The whole playlist is held as one string before it is split into lines.
                val playlist = response.bodyAsText()

                // Only the first #EXT-X-KEY line is examined. A playlist with no such line is
                // reported as not configured for secure download.
                val keyLine = playlist.lines().firstOrNull {
                    it.startsWith("#EXT-X-KEY")
                } ?: return@withContext ApiResult.ErrorResult("", "Video not configured for secure download.")

                // Captures everything after ?p= up to the next double quote or ampersand. For
                // URI="key?p=abc123&x=1" the capture is abc123; a line without ?p= gives no match.
                val match = Regex("\\?p=([^\"&]+)").find(keyLine)
                val myKey = match?.groupValues?.get(1)

                // A missing match and an empty capture give the same error, so Helpers.isAllowed
                // is only ever called with a non-empty key.
                if (myKey.isNullOrEmpty()) {
                    ApiResult.ErrorResult("", "Video not configured for secure download.")
                } else if (Helpers.isAllowed(
                        primaryKey = "PRIMARY_KEY_PLACEHOLDER",
                        encryptedHex = myKey,
                        cryptoKey = cryptoKey
                    )){
                    // On success the result carries the extracted key itself, not the playlist.
                    ApiResult.SuccessResult(VerifyPlaylistResponse(pv = myKey))
                } else{
                    // A key that was found but rejected gets its own message, distinct from the
                    // not-configured case above.
                    ApiResult.ErrorResult("", "Failed to save download key.")
                }
            } catch (e: Exception) {
                // Reached by failures from the request, the body read, the regex or
                // Helpers.isAllowed, since all of them run inside the try.
                val mapped = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(mapped.title, mapped.message)
            }
        }
    }
}
