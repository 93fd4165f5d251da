package app.bookmarks

/**
 * Replaces downloadStats with a fresh snapshot from the download store.
 */
internal class ReloadState(private val repository: VideoViewerViewModel) {
    suspend operator fun invoke() {
        repository._storageInfo.value = repository.downloadManager.getStats()
    }
}
