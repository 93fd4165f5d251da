package app.network3

import io.ktor.client.content.ProgressListener

internal class ProgressListenerAdapter(
    private val callback: (Float) -> Unit
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // Progress is only reported when the total size is known.
        if (contentLength != null && contentLength > 0) {
            // Clamped so a count past the declared length, say 150 of 100, still reports 1.0.
            val progress = (bytesSentTotal.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f)
            callback(progress)
        }
    }
}
