/*
 * Registers an observer on a lifecycle owner that turns its start, stop and destroy events into
 * analytics facade calls, with destroy causing a flush; all other events are ignored.
 */
package app.lifecycle

import app.analytics.facade.AnalyticsFacade
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object LifecycleTracker {

    fun register(owner: LifecycleOwner) {
        // Each call adds a new observer, so registering one owner twice delivers every event
        // twice.
        owner.lifecycle.addObserver(LifecycleEventObserver { source, event -> dispatchEvent(source, event) })
    }

    // Forwards the relevant lifecycle events of the observed owner to the analytics facade
    private fun dispatchEvent(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when (event) {
            Lifecycle.Event.ON_START -> AnalyticsFacade.onStart()
            Lifecycle.Event.ON_STOP -> AnalyticsFacade.onStop()
            Lifecycle.Event.ON_DESTROY -> AnalyticsFacade.flush()
            else -> {}
        }
    }
}
