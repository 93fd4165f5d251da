/*
 * Reads a whole response body into one byte array and reports progress through onProgress. A
 * shared 64 KiB buffer is filled from the body channel until the channel closes for reading, and
 * each filled slice is copied out. The copies are then joined at the end. With a positive
 * Content-Length the callback gets the fraction received so far, and otherwise it gets 0 for each
 * chunk.
 */
package app.network3

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable

internal class BodyBytesReader(
    private val onProgress: (Float) -> Unit
) {
    suspend fun readBody(response: HttpResponse): ByteArray {
        val contentLength = response.contentLength() ?: -1L
        val channel = response.bodyAsChannel()

        val temp = ByteArray(65536)

        if (contentLength > 0) {
            val receivedChunks = mutableListOf<ByteArray>()
            var offset = 0

            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(temp, 0, temp.size)
                if (read > 0) {
                    // temp is overwritten by the next read, so only a copy of its first read bytes
                    // can be kept.
                    receivedChunks.add(temp.copyOf(read))
                    offset += read
                    // For example, 16384 of 65536 bytes gives 0.25, and the clamp holds a body
                    // longer than its header at 1.
                    onProgress((offset.toFloat() / contentLength).coerceIn(0f, 1f))
                }
            }

            val output = ByteArray(offset)
            var position = 0
            for (chunk in receivedChunks) {
                chunk.copyInto(output, position)
                position += chunk.size
            }

            return output
        }

        val outputChunks = mutableListOf<ByteArray>()
        var totalBytes = 0

        while (!channel.isClosedForRead) {
            val read = channel.readAvailable(temp, 0, temp.size)
            if (read > 0) {
                val chunk = temp.copyOf(read)
                outputChunks.add(chunk)
                totalBytes += read
                onProgress(0f)
            }
        }

        val merged = ByteArray(totalBytes)
        var offset = 0

        for (chunk in outputChunks) {
            chunk.copyInto(merged, offset)
            offset += chunk.size
        }

        return merged
    }
}
