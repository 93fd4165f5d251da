package app.viewmodel

import analytics.events.ScreenEventTracker
import bq.B
import bq.C
import kotlinx.coroutines.launch

class SessionViewModel(private val repository: ScreenEventTracker) : B() {
    init {
        repository.start()
    }

    fun getRepository(): ScreenEventTracker = repository

    fun load() {
        // stop runs synchronously, before the launched flush starts.
        repository.stop()
        C.a(this).launch {
            repository.flushScreens()
        }
    }

    fun reset() {
        C.a(this).launch {
            repository.sendBatch()
        }
        // Runs at once, without waiting for the launched sendBatch to finish.
        repository.startTimerIfIdle()
    }

    fun release() {
        C.a(this).launch {
            repository.close()
        }
    }

    override fun onCleared() {
        super.onCleared()
        C.a(this).launch {
            repository.flushScreens()
        }
    }
}
