package app.viewmodel

import analytics.events.ScreenEventTracker
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class SessionViewModel(private val repository: ScreenEventTracker) : ViewModel() {
    init {
        repository.start()
    }

    fun getRepository(): ScreenEventTracker = repository

    fun load() {
        // stop runs synchronously, before the launched flush starts.
        repository.stop()
        viewModelScope.launch {
            repository.flushScreens()
        }
    }

    fun reset() {
        viewModelScope.launch {
            repository.sendBatch()
        }
        // Runs at once, without waiting for the launched sendBatch to finish.
        repository.startTimerIfIdle()
    }

    fun release() {
        viewModelScope.launch {
            repository.close()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled before onCleared runs, so the final flush goes on the
        // tracker's own scope.
        repository.scope.launch {
            repository.flushScreens()
        }
    }
}
