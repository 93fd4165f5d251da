package app.bookmarks

import app.data2.DownloadStore
import com.selvario.models.StorageInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Fetches the latest [StorageInfo] snapshot from [DownloadStore] and
 * writes it into the supplied [statsState].
 */
suspend fun collectStats(
    downloadStore: DownloadStore,
    statsState: MutableStateFlow<StorageInfo?>
) {
    // Whatever getStats returns is written as-is, with no filtering.
    statsState.value = downloadStore.getStats()
}
