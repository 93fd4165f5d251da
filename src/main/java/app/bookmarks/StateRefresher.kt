package app.bookmarks

import kotlinx.coroutines.CoroutineScope
import app.bookmarks.ChapterRepository as DownloadRepository

/**
 * One-shot refresh that overwrites the shared download stats with a fresh read from the store.
 */
internal class StateRefresher(
    private val repository: DownloadRepository,
) {
    suspend fun CoroutineScope.runCoroutine() {
        val state = repository._storageInfo
        state.value = repository.downloadManager.getStats()
    }
}
