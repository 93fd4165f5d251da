package app.bookmarks

import app.data2.DownloadStore
import app.state.StateHolder

/**
 * Fetches the latest [DownloadStats] snapshot from [DownloadStore] and
 * writes it into the supplied [statsState].
 */
suspend fun collectStats(
    downloadStore: DownloadStore,
    statsState: StateHolder<DownloadStats?>
) {
    // Whatever getStats returns is written as-is, with no filtering.
    statsState.update(downloadStore.getStats())
}
