/*
 * Runs inside a coroutine scope and writes the view model's internal _storageInfo, so collectors
 * of storageInfo see the new stats.
 */
package app.bookmarks

import kotlinx.coroutines.CoroutineScope

/**
 * One-shot refresh that overwrites the shared download stats with a fresh read from the store.
 */
internal class StorageInfoCollector(
    private val viewModel: VideoViewerViewModel,
) {
    suspend fun CoroutineScope.runCoroutine() {
        viewModel._storageInfo.value = viewModel.downloadStore.getStats()
    }
}
