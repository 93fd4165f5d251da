/*
 * Collects a response body into a single array and calls onProgress as data arrives. Each
 * readAvailable fills a reused 64 KiB buffer, and each positive read is copied into a list. The
 * list is then copied in order into an array sized by the total. A missing or non-positive
 * Content-Length, where null becomes -1, takes the second path, and there progress stays at 0.
 */
package app.network3

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable

internal class BodyChunksReader(
    private val onProgress: (Float) -> Unit
) {
    suspend fun readBody(response: HttpResponse): ByteArray {
        val contentLength = response.contentLength() ?: -1L
        val channel = response.bodyAsChannel()

        val temp = ByteArray(65536)

        if (contentLength > 0) {
            val received = mutableListOf<ByteArray>()
            var offset = 0

            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(temp, 0, temp.size)
                // Reads of 0 or less add nothing, and the loop ends only once the channel is
                // closed for read.
                if (read > 0) {
                    received.add(temp.copyOf(read))
                    offset += read
                    onProgress((offset.toFloat() / contentLength).coerceIn(0f, 1f))
                }
            }

            val buffer = ByteArray(offset)
            var position = 0
            for (c in received) {
                c.copyInto(buffer, position)
                position += c.size
            }

            return buffer
        }

        // Unknown length: accumulate in chunks and report zero progress.
        val chunks = mutableListOf<ByteArray>()
        var total = 0

        while (!channel.isClosedForRead) {
            val read = channel.readAvailable(temp, 0, temp.size)
            if (read > 0) {
                val copy = temp.copyOf(read)
                chunks.add(copy)
                total += read
                onProgress(0f)
            }
        }

        // An empty body leaves total at 0 and returns an empty array.
        val merged = ByteArray(total)
        var out = 0
        for (c in chunks) {
            c.copyInto(merged, out)
            out += c.size
        }
        return merged
    }
}
