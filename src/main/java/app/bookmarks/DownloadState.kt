/*
 * Lists the possible download states as a closed set; only Downloading carries a value, its
 * percent.
 */
package app.bookmarks

sealed interface DownloadState {
    data object Idle : DownloadState
    data object Queued : DownloadState
    data class Downloading(val percent: Int) : DownloadState
    data object Downloaded : DownloadState
    data object NotAvailable : DownloadState
}
