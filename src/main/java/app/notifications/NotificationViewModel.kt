package app.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network3.NotificationApi
import app.result.ApiResult
import com.selvario.models.NotificationItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationViewModel(
    private val repository: NotificationApi,
    private val sheetViewModel: NotificationSheetViewModel
) : ViewModel() {

    private val _state = MutableStateFlow(NotificationsUiState(isLoading = true))
    val state: StateFlow<NotificationsUiState> = _state.asStateFlow()

    init {
        fetchNotifications(refresh = false)
    }

    fun refresh() = fetchNotifications(refresh = true)

    fun loadMore() {
        val currentState = _state.value
        val cursor = currentState.nextCursor ?: return
        // A null cursor means no further page; an initial load or a page in flight blocks a second
        // request for the same cursor.
        if (currentState.isLoadingMore || currentState.isLoading) return

        viewModelScope.launch {
            _state.update { it.copy(isLoadingMore = true) }
            when (val response = repository.fetchNotifications(cursor)) {
                is ApiResult.SuccessResult -> {
                    _state.update { previous ->
                        // Append only items that are not already in the list.
                        val newItems = previous.items + (response.data?.data.orEmpty())
                            .filter { item -> previous.items.none { it.id == item.id } }
                        previous.copy(
                            items = newItems,
                            isLoadingMore = false,
                            nextCursor = response.data?.nextCursor
                        )
                    }
                }

                else -> {
                    // Items and cursor are kept, so a later loadMore retries the same cursor.
                    _state.update { it.copy(isLoadingMore = false) }
                }
            }
        }
    }

    fun markAsRead(notification: NotificationItem) {
        // While another notification is selected, this returns at once: the tap neither marks
        // anything read nor changes the unread count.
        if (sheetViewModel.selectedNotification.value != null) return
        if (!notification.isRead) {
            _state.update { current ->
                current.copy(items = current.items.map { existing ->
                    if (existing.id == notification.id) existing.copy(isRead = true) else existing
                })
            }
            // Only unread items lower the count, so reopening a read notification leaves it
            // unchanged.
            sheetViewModel.decrementUnreadCount()
        }
        sheetViewModel.openNotification(notification)
    }

    fun markAllAsRead() {
        if (_state.value.countUnread() == 0) return
        // Snapshot taken before the optimistic update; it replaces the list if markAllRead returns
        // anything other tha SuccessResult.
        val previousItems = _state.value.items
        // Mark everything read right away and restore the old list if the request fails.
        _state.update { current ->
            current.copy(items = current.items.map { it.copy(isRead = true) })
        }
        sheetViewModel.setUnreadCount(0)
        viewModelScope.launch {
            when (repository.markAllRead()) {
                is ApiResult.SuccessResult -> Unit
                else -> {
                    _state.update { it.copy(items = previousItems) }
                    // The count was already set to 0, so it is fetched again rather than restored.
                    sheetViewModel.refreshUnreadCount()
                }
            }
        }
    }

    fun dismissError() {
        _state.update { it.copy(errorMessage = null) }
    }

    private fun fetchNotifications(refresh: Boolean) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isLoading = !refresh && it.items.isEmpty(),
                    isRefreshing = refresh,
                    errorMessage = null
                )
            }
            when (val response = repository.fetchNotifications(cursor = null)) {
                is ApiResult.SuccessResult -> {
                    _state.update {
                        it.copy(
                            items = response.data?.data.orEmpty(),
                            isLoading = false,
                            isRefreshing = false,
                            nextCursor = response.data?.nextCursor,
                            hasLoaded = true
                        )
                    }
                    sheetViewModel.refreshUnreadCount()
                }

                is ApiResult.ErrorResult -> {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = response.errorMessage ?: "Couldn't load notifications",
                            hasLoaded = true
                        )
                    }
                }

                else -> {
                    // Other results only clear the loading flags; hasLoaded and errorMessage stay
                    // as they were.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false
                        )
                    }
                }
            }
        }
    }
}
