/*
 * Turns server-sent events from a live-stream endpoint into ConnectionState values on a flow. Each
 * loop pass opens one SSE connection in a child coroutine and runs a watchdog beside it that
 * cancels the stream after a long silence. When the stream ends, Disconnected is sent and the loop
 * waits a backoff with jitter before reconnecting. A "hello" event resets the backoff to its base.
 */
package app.network3

import io.ktor.client.HttpClient
import io.ktor.client.plugins.sse.sse
import io.ktor.client.plugins.timeout
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose

class LiveStreamClient(
    private val client: HttpClient
) {
    private companion object {
        const val WATCHDOG_INTERVAL_MS = 15_000L
        /**
         * With checks every 15 s and a strict greater-than test, a silent stream is cancelled at
         * the first check after 75 s, so somewhere between 75 and 90 s after its last event.
         */
        const val STALE_DEBOUNCE_MS = 75_000L
    }

    // Emits ConnectionState transitions with exponential backoff reconnect.
    fun events(): Flow<ConnectionState> = callbackFlow {
        val baseBackoffMs = 2_000L
        val maxBackoffMs = 60_000L
        var backoffMs = baseBackoffMs

        while (isActive) {
            var hasConnected = false
            var lastEventMs = currentTimeMillis()
            // Set when the watchdog cancelled a stream that went silent
            var stoppedByWatchdog = false

            val sseJob = launch {
                try {
                    client.sse(
                        "v1/app/live-stream",
                        {
                            timeout {
                                // Client timeouts are turned off, so an open but quiet stream is
                                // ended by the watchdog and not by the HTTP client.
                                requestTimeoutMillis = Long.MAX_VALUE
                                socketTimeoutMillis = Long.MAX_VALUE
                            }
                        }
                    ) {
                        incoming.collect { event ->
                            lastEventMs = currentTimeMillis()

                            if (event.event == "hello") {
                                hasConnected = true
                                backoffMs = baseBackoffMs
                                send(ConnectionState.Connected)
                            } else if (event.event == "live") {
                                val keys = findPresentKeys(event.data)
                                send(ConnectionState.Changed(keys))
                            }
                        }
                    }
                } catch (_: CancellationException) {
                    // Expected on cancel
                } catch (e: Exception) {
                    // Stream failed, will retry
                }
            }

            val watchdogJob = launch {
                while (isActive) {
                    delay(WATCHDOG_INTERVAL_MS)
                    if (currentTimeMillis() - lastEventMs > STALE_DEBOUNCE_MS) {
                        stoppedByWatchdog = true
                        sseJob.cancel()
                        break
                    }
                }
            }

            sseJob.join()
            watchdogJob.cancel()

            if (isActive) {
                send(ConnectionState.Disconnected)
                // A pass that never saw hello and was not stopped for silence doubles the wait: 2
                // s becomes 4, 8, 16, 32, then stays at 60 s.
                if (!hasConnected && !stoppedByWatchdog) {
                    backoffMs = (backoffMs * 2).coerceAtMost(maxBackoffMs)
                }
                // Adds 0 to 999 ms of random jitter.
                delay(backoffMs + Random.nextLong(0, 1000))
            }
        }

        awaitClose {}
    }

    @OptIn(ExperimentalTime::class)
    private fun currentTimeMillis(): Long {
        return Clock.System.now().toEpochMilliseconds()
    }

    private fun findPresentKeys(data: String?): Set<String> {
        val knownKeys = listOf("zoom", "tests", "home")
        val present = knownKeys.filter { key ->
            data?.contains("\"$key\"") == true
        }.toSet()
        // A key counts as present only if it appears quoted in the data. For example, {"home":1}
        // gives {home}, while null or no match gives zoom and tests.
        return if (present.isEmpty()) setOf("zoom", "tests") else present
    }

}
