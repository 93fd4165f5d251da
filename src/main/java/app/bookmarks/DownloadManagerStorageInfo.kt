/*
 * Refreshes a DownloadManager's storage statistics from its download store.
 */
package app.bookmarks

/**
 * Replaces storageInfo wholesale with the store's current stats.
 */
suspend fun DownloadManager.refreshStorageInfo() {
    storageInfo.value = downloadStore.getStats()
}
