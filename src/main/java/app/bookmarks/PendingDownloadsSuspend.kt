package app.bookmarks

/**
 * Replaces queueState wholesale with the store's current stats.
 */
suspend fun DownloadManager.refreshPendingDownloads() {
    stateFlow.value = downloadStore.getStats()
}
