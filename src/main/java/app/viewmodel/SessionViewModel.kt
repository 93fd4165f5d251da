/*
 * Ties a screen event tracker to the view model's lifecycle: the tracker is started on creation,
 * stopped and then flushed on stop, sent a batch on start, closed on release, and flushed once
 * more when cleared.
 */
package app.viewmodel

import analytics.events.ScreenEventTracker
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class SessionViewModel(private val tracker: ScreenEventTracker) : ViewModel() {
    init {
        tracker.start()
    }

    fun getTracker(): ScreenEventTracker = tracker

    fun onStop() {
        tracker.stop()
        viewModelScope.launch {
            tracker.flushScreens()
        }
    }

    fun onStart() {
        viewModelScope.launch {
            // The send runs as a launched coroutine, so startTimerIfIdle below is called without
            // waiting for it to finish.
            tracker.sendBatch()
        }
        tracker.startTimerIfIdle()
    }

    fun release() {
        viewModelScope.launch {
            tracker.close()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled before onCleared runs, so the final flush goes on the
        // tracker's own scope.
        tracker.scope.launch {
            tracker.flushScreens()
        }
    }
}
