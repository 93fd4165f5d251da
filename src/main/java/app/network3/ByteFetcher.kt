/*
 * Downloads the raw body at a URL as a byte array, on the dispatcher from DispatcherProvider.
 * Non-success statuses and thrown exceptions both become null, so callers get only bytes or
 * nothing.
 */
package app.network3

import app.di7.DispatcherProvider
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class ByteFetcher(
    private val client: HttpClient,
) {
    // Returns null on a non-success status or on any failure.
    suspend fun fetchBytes(url: String): ByteArray? = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = client.get {
                url(url)
            }

            if (response.status.isSuccess()) {
                response.body<ByteArray>()
            } else {
                null
            }
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, so a cancelled call returns
            // null here instead of propagating.
            null
        }
    }
}
