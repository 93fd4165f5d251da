/*
 * Holds mutable retry settings for HTTP calls: a total timeout of 300,000 ms (five minutes), fixed
 * transient status codes, a pluggable logger and a predicate that decides whether an error is
 * retried.
 */
package app.auth

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class HttpRetryConfig {
    var logTag: String = ""
    var logPrefix: String = ""

    /** إجمالي مهلة الطلب. */
    var timeoutMillis: Long = 300_000L

    /** أخطاء سيرفر عابرة. */
    val retryStatusCodes = setOf(
        502,
        503,
        504
    )

    /**
     * Defaults to a no-op, so nothing is logged unless a caller assigns a logger.
     */
    var logger: (tag: String, message: String, Throwable?) -> Unit = { _, _, _ -> }
    /**
     * Cancellation is checked first, so it is never retried; timeouts and any IOException are
     * retried, and other errors fall back to matching their message text.
     */
    var shouldRetry: (Throwable) -> Boolean = { exception ->
        when (exception) {
            is CancellationException -> false
            is ConnectTimeoutException -> true
            is SocketTimeoutException -> true
            is HttpRequestTimeoutException -> true
            is IOException -> true
            else -> {
                // A null message becomes empty and matches nothing, so it is not retried;
                // "Connection Refused" lowercases and matches on "refused".
                val message = exception.message?.lowercase().orEmpty()
                message.contains("unable to resolve host") ||
                    message.contains("no address associated") ||
                    message.contains("unreachable") ||
                    message.contains("timed out") ||
                    message.contains("timeout") ||
                    message.contains("refused") ||
                    message.contains("reset") ||
                    message.contains("broken pipe") ||
                    message.contains("eof") ||
                    message.contains("connect")
            }
        }
    }
}
