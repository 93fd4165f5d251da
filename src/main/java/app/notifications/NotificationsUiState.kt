/*
 * Immutable state of the notifications list, with separate loading flags for the first load, the
 * next page and a refresh.
 */
package app.notifications

import com.selvario.models.NotificationItem

/**
 * A null nextCursor means there is no further page.
 */
data class NotificationsUiState(
    val items: List<NotificationItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val nextCursor: String? = null,
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false,
) {
    /**
     * Counts loaded items only; unread items on pages not yet fetched are not included.
     */
    fun countUnread(): Int = items.count { !it.isRead }
}
