package app.lifecycle

import app.analytics.facade.AnalyticsFacade
import bq.h
import bq.i
import bq.k

object LifecycleTracker {

    fun register(owner: k) {
        // Every event from the owner is passed on; dispatchEvent decides which ones matter.
        owner.d().a(i { source, event -> dispatchEvent(source, event) })
    }

    // Forwards the relevant lifecycle events of the observed owner to the analytics facade
    private fun dispatchEvent(
        source: k,
        event: h.a
    ) {
        when (event) {
            h.a.f -> AnalyticsFacade.instance.onStart()
            h.a.c -> AnalyticsFacade.instance.onStop()
            h.a.g -> AnalyticsFacade.instance.flush()
            else -> {}
        }
    }
}
