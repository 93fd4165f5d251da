package app.bookmarks

// Video Action State with Clickable Flag
data class VideoActionState(
    val type: VideoActionType,
    val label: String,
    val activeLabel: String,
    val isActive: Boolean = false,
    val isClickable: Boolean = true,  // Controls whether the action can be clicked
    val isLoading: Boolean = false,
    val downloadStatus: DownloadState = DownloadState.Idle  // Download state
) {
    // Helper to get display label based on status
    fun getDisplayLabel(): String {
        return when (type) {
            VideoActionType.DOWNLOAD -> {
                // Downloading shows its percent, so 45 becomes "45%"; isActive is ignored here.
                when (downloadStatus) {
                    DownloadState.Idle -> label
                    DownloadState.Queued -> "Queued"
                    is DownloadState.Downloading -> "${downloadStatus.percent}%"
                    is DownloadState.Downloaded -> activeLabel
                    DownloadState.NotAvailable -> label
                }
            }
            else -> if (isActive) activeLabel else label
        }
    }

    // Helper to check if currently in progress
    fun isInProgress(): Boolean {
        // Download progress counts for any type, but isLoading counts only for COMPLETE.
        return downloadStatus is DownloadState.Downloading ||
            (type == VideoActionType.COMPLETE && isLoading)
    }

    // Check if action is clickable based on state
    fun canBeClicked(): Boolean {
        return when (type) {
            VideoActionType.DOWNLOAD -> {
                // Downloading and Downloaded stay clickable even when isClickable is false; Queued
                // and NotAvailable never are.
                when (downloadStatus) {
                    // Only Idle defers to the isClickable flag.
                    DownloadState.Idle -> isClickable
                    DownloadState.Queued -> false
                    is DownloadState.Downloading -> true
                    is DownloadState.Downloaded -> true
                    DownloadState.NotAvailable -> false
                }
            }
            else -> isClickable
        }
    }
}
