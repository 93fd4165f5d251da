package app.downloads

import com.selvario.models.ErrorData

/**
 * State of the Downloads screen. completedCount and downloadingCount are separate fields, not
 * computed from items.
 */
data class DownloadsUiState(
    val isLoading: Boolean = false,
    val items: List<DownloadListItem> = emptyList(),
    val completedCount: Int = 0,
    val downloadingCount: Int = 0,
    val errorMessage: ErrorData? = null,

    /** The completed item the user has requested to delete. */
    val itemPendingDelete: DownloadListItem.CompletedItem? = null,

    /** True while the delete operation is in flight. */
    val isDeleting: Boolean = false
)
