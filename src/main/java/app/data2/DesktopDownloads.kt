package app.data2

object DesktopDownloads {
    // Desktop has no download support: report it and hand back a no-op cancel action.
    fun unsupportedDownload(
        url: String,
        outputPath: String,
        username: String,
        password: String,
        token: String,
        someFlags: String,
        onSuccess: (Boolean) -> Unit,
        onError: (String) -> Unit,
        onProgress: (Float) -> Unit
    ): () -> Unit {
        val msg = "Downloads are not available on desktop"
        // onError fires synchronously before returning; onSuccess and onProgress are never called,
        // and invoking the returned cancel does nothing.
        onError(msg)
        return { }
    }
}
