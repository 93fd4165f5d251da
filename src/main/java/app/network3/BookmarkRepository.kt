/*
 * Fetches an item's bookmark list and adds, edits or deletes bookmarks over HTTP, turning
 * non-success statuses and thrown exceptions into ApiResult.ErrorResult through ErrorMapper.
 * getBookmarks is the only method that reads or writes CacheStore. On success it stores the list
 * as JSON bytes from a coroutine started in the injected scope. On a failed status or an exception
 * it first tries the cached list through cachedBookmarks. The three write methods share one shape:
 * build the path, execute the request, check the status, then decode the body or parse the error
 * text.
 */
package app.network3

import app.api.ApiEndpoints
import app.api.BookmarkKeys
import app.data.CacheStore
import app.data.JsonConfig
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.AddBookmarkRequest
import com.selvario.models.BookmarkListResponse
import com.selvario.models.BookmarkSingleResponse
import com.selvario.models.EditBookmarkRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Bookmark API calls, each run on DispatcherProvider.getDispatcher(). Failures come back as
 * ApiResult.ErrorResult rather than being thrown. Writes here never touch the cached list; it is
 * replaced only by the next successful getBookmarks.
 */
class BookmarkRepository(
    private val httpClient: HttpClient,
    private val responseCache: CacheStore,
    private val errorParser: ErrorMapper,
    private val scope: CoroutineScope
) {
    suspend fun getBookmarks(itemId: String): ApiResult<BookmarkListResponse> = withContext(DispatcherProvider.getDispatcher()) {
        // The key is built before the try block so that both the failed-status branch and the
        // catch block can look up the cache with it.
        val key = BookmarkKeys.bookmarkKey(itemId)

        try {
            val url = ApiEndpoints.itemBookmarksPath(itemId)
            val response = httpClient.prepareRequest { method = HttpMethod.Get; url(url) }.execute()

            if (!response.status.isSuccess()) {
                val errorParsed = errorParser.parseErrorBody(response.bodyAsText())
                // A cached list wins over the server's error: the parsed error is used only when
                // cachedBookmarks returns null, though the error body is always read and parsed
                // first.
                return@withContext cachedBookmarks(key) ?: ApiResult.ErrorResult(errorParsed.title, errorParsed.message)
            }

            // If decoding into BookmarkListResponse throws, control jumps to the catch block and
            // so also falls back to the cache.
            val data: BookmarkListResponse = response.body()

            // Save to cache in the background; a failed save is ignored
            scope.launch {
                try {
                    responseCache.save(key, JsonConfig.json.encodeToString(data).encodeToByteArray(), null)
                } catch (e: Exception) {
                    false
                }
            }

            return@withContext ApiResult.SuccessResult(response.body())
        } catch (e: Exception) {
            // Covers every Exception thrown above, whether from the network or from decoding. The
            // cache fallback applies here too, and toErrorData maps the exception only when
            // nothing usable is cached.
            cachedBookmarks(key) ?: errorParser.toErrorData(e).let { ApiResult.ErrorResult(it.title, it.message) }
        }
    }

    // --- NETWORK OPERATIONS (Return Server Response) ---

    suspend fun addBookmark(itemId: String, timestamp: Int, note: String): ApiResult<BookmarkSingleResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val url = ApiEndpoints.itemBookmarkListPath(itemId)
            val response = httpClient.prepareRequest {
                // The body is an AddBookmarkRequest built from timestamp and note, sent with a
                // JSON content type.
                method = HttpMethod.Post; url(url); contentType(ContentType.Application.Json); setBody(AddBookmarkRequest(timestamp, note))
            }.execute()

            if (response.status.isSuccess()) ApiResult.SuccessResult(response.body())
            else {
                val err = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(err.title, err.message)
            }
        } catch (e: Exception) {
            val err = errorParser.toErrorData(e)
            ApiResult.ErrorResult(err.title, err.message)
        }
    }

    /**
     * note and timestamp default to null, so a caller may pass only the field it wants to change.
     * Both values go into EditBookmarkRequest unchanged.
     */
    suspend fun editBookmark(itemId: String, bookmarkId: String, note: String? = null, timestamp: Int? = null): ApiResult<BookmarkSingleResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val url = ApiEndpoints.bookmarkPath(itemId, bookmarkId)
            val response = httpClient.prepareRequest {
                method = HttpMethod.Put; url(url); contentType(ContentType.Application.Json); setBody(EditBookmarkRequest(note, timestamp))
            }.execute()

            if (response.status.isSuccess()) ApiResult.SuccessResult(response.body())
            else {
                val err = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(err.title, err.message)
            }
        } catch (e: Exception) {
            val err = errorParser.toErrorData(e)
            ApiResult.ErrorResult(err.title, err.message)
        }
    }

    /**
     * A success status still requires a body that decodes as BookmarkSingleResponse. If that
     * decode throws, the catch block returns an ErrorResult even though the server accepted the
     * delete.
     */
    suspend fun deleteBookmark(itemId: String, bookmarkId: String): ApiResult<BookmarkSingleResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val url = ApiEndpoints.removeBookmarkPath(itemId, bookmarkId)
            val response = httpClient.prepareRequest { method = HttpMethod.Delete; url(url) }.execute()

            if (response.status.isSuccess()) ApiResult.SuccessResult(response.body())
            else {
                val err = errorParser.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(err.title, err.message)
            }
        } catch (e: Exception) {
            val err = errorParser.toErrorData(e)
            ApiResult.ErrorResult(err.title, err.message)
        }
    }

    // --- HELPERS ---
    private suspend fun cachedBookmarks(key: String): ApiResult<BookmarkListResponse>? {
        // This returns null both when load finds no entry and when the stored bytes fail to
        // decode. A corrupt cache entry is therefore treated like a missing one, and the caller
        // goes on to its error result.
        return responseCache.load(key, null)?.let { bytes ->
            val data = try {
                JsonConfig.json.decodeFromString<BookmarkListResponse>(bytes.decodeToString())
            } catch (e: Exception) {
                null
            }
            data?.let { ApiResult.SuccessResult(it) }
        }
    }
}
