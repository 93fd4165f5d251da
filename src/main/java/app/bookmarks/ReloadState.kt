package app.bookmarks

/**
 * Replaces downloadStats with a fresh snapshot from the download store.
 */
internal class ReloadState(private val repository: ChapterRepository) {
    suspend operator fun invoke() {
        repository.downloadStats.value = repository.downloadStore.getStats()
    }
}
