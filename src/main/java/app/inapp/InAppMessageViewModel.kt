package app.inapp

import app.network3.InAppMessageApi
import app.platform.Platform
import app.platform.currentPlatform
import app.result.ApiResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.InAppMessage
import com.selvario.models.InAppMessagesResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InAppMessageViewModel(
    private val repository: InAppMessageApi
) : ViewModel() {

    private val mutableState: MutableStateFlow<InAppMessageUiState> = MutableStateFlow(InAppMessageUiState())
    val state: StateFlow<InAppMessageUiState> = mutableState.asStateFlow()

    // Remaining messages not yet shown — each message appears once, then disappears
    private var queue: List<InAppMessage> = emptyList()

    init {
        fetchMessages()
    }

    private fun fetchMessages() {
        if (InAppMessageRegistry.started) return
        // Other platforms never fetch and leave the started flag unset.
        val platformName = when (currentPlatform()) {
            Platform.Android -> "android"
            Platform.Ios -> "ios"
            else -> return
        }
        // Set before launching, so a later view model skips fetching even while this request is in
        // flight.
        InAppMessageRegistry.started = true

        viewModelScope.launch {
            val result = repository.fetchInAppMessages(platformName)
            // Any other result leaves the queue empty, which hides the message UI.
            val response = (result as? ApiResult.SuccessResult<InAppMessagesResponse>)?.data
            queue = response?.data ?: emptyList()
            emitNext()
        }
    }

    /** Shows the next unseen message in the queue, or hides UI when none left. */
    private fun emitNext() {
        // Reads the head before dropping it; an empty queue emits null and stays empty.
        mutableState.value = InAppMessageUiState(current = queue.firstOrNull())
        queue = queue.drop(1)
    }

    /** Call when message becomes visible — reports it as shown only once per session. */
    fun recordShown(message: InAppMessage) {
        if (InAppMessageRegistry.seenIds.add(message.id)) {
            viewModelScope.launch {
                repository.sendInAppMessageEvent(message.id, "shown")
            }
        }
    }

    fun dismiss(message: InAppMessage) = reportEvent(message, "dismissed")
    fun click(message: InAppMessage) = reportEvent(message, "clicked")

    private fun reportEvent(message: InAppMessage, event: String) {
        viewModelScope.launch {
            repository.sendInAppMessageEvent(message.id, event)
        }
        // Hide the current message, then advance to the next one after a short pause
        mutableState.value = InAppMessageUiState(current = null)
        viewModelScope.launch {
            // Keeps the hidden state visible for 350 ms before the next message appears.
            delay(350)
            emitNext()
        }
    }
}
