package app.auth

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Url
import io.ktor.http.encodedPath
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the retry settings and shared state; activeBaseUrl and switchedAt are Ref holders, so
 * writes here are seen by any code sharing those instances and the mutex.
 */
class RetryInterceptor(
    private val retryStatusCodes: Set<Int>,
    private val shouldRetry: (Throwable) -> Boolean,
    private val url: String,
    private val path: String,
    private val primaryUrl: Url,
    private val retryUrl: Url,
    private val mutex: Mutex,
    private val logger: (String, String, Throwable?) -> Unit,
    private val activeBaseUrl: Ref.ObjectRef<String>,
    private val switchedAt: Ref.LongRef,
) {

    suspend fun intercept(sender: Send.Sender, requestBuilder: HttpRequestBuilder): HttpClientCall {
        val urlBuilder = requestBuilder.url
        // Requests that RetryUtils.isTargetRequest rejects pass straight through with no retry
        // handling.
        if (!RetryUtils.isTargetRequest(url, path, urlBuilder.encodedPath)) return sender.proceed(requestBuilder)

        val requestUrl = requestBuilder.url.build()
        // Computed from the built URL before sending, because retryRequest later rewrites
        // requestBuilder in place.
        val retryRequestUrl = RetryUtils.baseUrlOf(primaryUrl, retryUrl, requestUrl)

        try {
            val call = sender.proceed(requestBuilder)
            // A status in retryStatusCodes counts as a failure even though the call returned; any
            // other status is returned unchanged.
            if (call.response.status.value in retryStatusCodes) {
                retryRequest(retryRequestUrl, mutex, requestBuilder, logger, primaryUrl, retryUrl, activeBaseUrl, switchedAt, null)
                // A failed repeat falls back to the first response
                return try {
                    // This second proceed sends the builder that retryRequest has already pointed
                    // at the other base URL.
                    sender.proceed(requestBuilder)
                } catch (e: CancellationException) {
                    throw CancellationException("Request cancelled")
                } catch (e: Throwable) {
                    call
                }
            }
            return call
        } catch (e: CancellationException) {
            // Cancellation is rethrown first, so it never reaches shouldRetry or causes a switch.
            throw e
        } catch (e: Throwable) {
            if (shouldRetry(e)) {
                retryRequest(retryRequestUrl, mutex, requestBuilder, logger, primaryUrl, retryUrl, activeBaseUrl, switchedAt, e)
                // Only one retry is made; an exception here reaches the caller.
                return sender.proceed(requestBuilder)
            }
            throw e
        }
    }

    private suspend fun retryRequest(
        requestUrl: Url, mutex: Mutex, builder: HttpRequestBuilder, logger: (String, String, Throwable?) -> Unit,
        primaryUrl: Url, retryUrl: Url, activeBaseUrl: Ref.ObjectRef<String>, switchedAt: Ref.LongRef, throwable: Throwable?,
    ) {
        val newUrl = RetryUtils.otherBaseUrl(primaryUrl, retryUrl, requestUrl)
        // The lock updates activeBaseUrl and switchedAt as a pair; the builder rewrite and logging
        // stay outside because the builder belongs to this request.
        mutex.lock(null)
        try {
            // Trailing slashes are dropped, so the stored base never ends in one.
            activeBaseUrl.element = newUrl.toString().trimEnd('/')
            switchedAt.element = RetryUtils.now()
        } finally {
            mutex.unlock(null)
        }
        RetryUtils.replaceBaseUrl(builder, requestUrl, newUrl)
        logger(requestUrl.toString(), newUrl.toString(), throwable)
    }
}
