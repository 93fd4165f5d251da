/*
 * Stateless URL helpers for base-URL failover, plus a clock reading through Clock.
 */
package app.auth

import app.storage.Clock
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Url
import io.ktor.http.takeFrom

/**
 * Base-URL failover helpers for RetryInterceptor: a request is handled when its path lies under
 * the base URL's path and the given prefix; it is moved to the other base URL by prefix.
 */
object RetryUtils {
    /**
     * Leading slashes are dropped on both sides, so base path /api/ with path v1 matches request
     * path /api/v1/items.
     */
    fun isTargetRequest(url: String, path: String, requestPath: String): Boolean =
        requestPath.trimStart('/').startsWith((Url(url).encodedPath.trimStart('/') + path))

    fun baseUrlOf(primaryUrl: Url, retryUrl: Url, requestUrl: Url): Url =
        if (!requestUrl.toString().startsWith(primaryUrl.toString()) && requestUrl.toString().startsWith(retryUrl.toString())) retryUrl else primaryUrl

    fun otherBaseUrl(primaryUrl: Url, retryUrl: Url, current: Url): Url =
        if (current == primaryUrl) retryUrl else primaryUrl

    /**
     * Swaps the from prefix for to and keeps the rest, so primary/v1/items moved from primary/ to
     * retry/ becomes retry/v1/items. A URL that does not start with from gets to prepended to the
     * whole of it.
     */
    fun replaceBaseUrl(builder: HttpRequestBuilder, from: Url, to: Url) {
        val request = builder.url.buildString()
        builder.url.takeFrom(to.toString() + request.removePrefix(from.toString()))
    }

    fun now(): Long = Clock.currentTimeMillis()
}
