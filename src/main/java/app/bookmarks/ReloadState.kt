package app.bookmarks

/**
 * Replaces _storageInfo with a fresh snapshot from the download store.
 */
internal class ReloadState(private val viewModel: VideoViewerViewModel) {
    suspend operator fun invoke() {
        viewModel._storageInfo.value = viewModel.downloadStore.getStats()
    }
}
