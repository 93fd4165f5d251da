/*
 * Wraps four comment-related HTTP calls in a Ktor client and turns every response or thrown
 * exception into an ApiResult, so callers get a value instead of an exception. Each method follows
 * the same path: send the request, check the status, decode the body on success, or pass the raw
 * error text to ErrorMapper.parseErrorBody. Any exception goes to ErrorMapper.toErrorData instead.
 * Three calls POST their request object to relative paths, so the host and body encoding come from
 * the HttpClient's own configuration. fetchComments instead GETs a full URL.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.CommentActionRequest
import com.selvario.models.CommentActionResponse
import com.selvario.models.CommentRequest
import com.selvario.models.CommentResponse
import com.selvario.models.PostCommentRequest
import com.selvario.models.PostCommentResponse
import com.selvario.models.RepliesRequest
import com.selvario.models.RepliesResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

/**
 * Each call runs on DispatcherProvider.getDispatcher() and returns an ApiResult: the decoded body on a
 * 2xx status, otherwise an ErrorResult with a title and message.
 */
class CommentApiClient(
    private val httpClient: HttpClient,
    private val errorMapper: ErrorMapper
) {
    // The request is not sent; comments are read from a fixed endpoint.
    suspend fun fetchComments(request: CommentRequest): ApiResult<CommentResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // The "comments.url" system property is read on every call, so setting it replaces the
            // built-in fallback address from the next fetch on.
            val url = System.getProperty("comments.url") ?: "https://api.npoint.io/00000000000000000000"
            val httpResponse = httpClient.get(url)
            // isSuccess accepts the whole 200..299 range, so a 204 also takes the decoding branch.
            if (httpResponse.status.isSuccess()) {
                // The body is decoded as a nullable type, so SuccessResult may carry null and
                // callers must allow for that.
                val body = httpResponse.body<CommentResponse?>()
                ApiResult.SuccessResult(body)
            } else {
                // On a non-2xx status the body is read as plain text rather than decoded, and
                // ErrorMapper derives the title and message from it.
                val errorData = errorMapper.parseErrorBody(httpResponse.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            // Failures while sending, reading or decoding all land here, so the method returns an
            // ErrorResult rather than throwing.
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun postComment(request: PostCommentRequest): ApiResult<PostCommentResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // The request object is serialized as the POST body; the path is relative to the
            // client's base address.
            val httpResponse = httpClient.post("/api/v1/comments/post") {
                setBody(request)
            }
            if (httpResponse.status.isSuccess()) {
                val body = httpResponse.body<PostCommentResponse?>()
                ApiResult.SuccessResult(body)
            } else {
                // Same error path as fetchComments: non-2xx text is parsed by ErrorMapper.
                val errorData = errorMapper.parseErrorBody(httpResponse.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun performCommentAction(request: CommentActionRequest): ApiResult<CommentActionResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // Actions are sent to their own endpoint, but the status handling and error mapping
            // match postComment.
            val httpResponse = httpClient.post("/api/v1/comments/action") {
                setBody(request)
            }
            if (httpResponse.status.isSuccess()) {
                val body = httpResponse.body<CommentActionResponse?>()
                ApiResult.SuccessResult(body)
            } else {
                val errorData = errorMapper.parseErrorBody(httpResponse.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun fetchReplies(request: RepliesRequest): ApiResult<RepliesResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // Replies are requested with POST, so the request's fields travel in the body rather
            // than the query string.
            val httpResponse = httpClient.post("/api/v1/comments/replies") {
                setBody(request)
            }
            if (httpResponse.status.isSuccess()) {
                val body = httpResponse.body<RepliesResponse?>()
                ApiResult.SuccessResult(body)
            } else {
                val errorData = errorMapper.parseErrorBody(httpResponse.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            // Exceptions are mapped the same way as in the other three methods.
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }

    }
}
