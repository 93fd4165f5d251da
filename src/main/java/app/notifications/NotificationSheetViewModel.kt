/*
 * Two StateFlows back the UI: the notification shown in the sheet and the unread badge count.
 * Requests run in viewModelScope through NotificationApi and are cancelled when the ViewModel is
 * cleared. Only successful results change state; errors leave both flows as they were.
 */
package app.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network3.NotificationApi
import app.result.ApiResult
import com.selvario.models.NotificationItem
import com.selvario.models.NotificationOpenData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The opened notification's sheet and the unread badge. Opening a notification marks it read on
 * the server and shows what the server returns for it.
 */
class NotificationSheetViewModel(
    private val repository: NotificationApi
) : ViewModel() {

    private val _selectedNotification = MutableStateFlow<NotificationOpenData?>(null)
    val selectedNotification: StateFlow<NotificationOpenData?> = _selectedNotification.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /**
     * Clamped at zero, so decrementing a count that is already 0 keeps it at 0 rather than -1.
     */
    fun decrementUnreadCount() {
        _unreadCount.update { (it - 1).coerceAtLeast(0) }
    }

    fun setUnreadCount(count: Int) {
        _unreadCount.value = count
    }

    fun refreshUnreadCount() {
        viewModelScope.launch {
            val response = repository.fetchUnreadCount()
            // A SuccessResult with null data leaves the count unchanged.
            if (response is ApiResult.SuccessResult) response.data?.let { _unreadCount.value = it.count }
        }
    }

    fun openNotification(notification: NotificationItem) {
        viewModelScope.launch {
            val response = repository.openNotification(notification.id)
            // A success whose payload is null sets the selection to null, clearing any open sheet.
            if (response is ApiResult.SuccessResult) _selectedNotification.value = response.data?.data
        }
    }

    /** Closing the opened notification's sheet clears the selection, so another can be opened. */
    fun clearSelection() {
        _selectedNotification.value = null
    }
}
