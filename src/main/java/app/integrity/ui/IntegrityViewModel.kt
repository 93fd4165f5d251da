/*
 * Each method forwards straight to CheckinManager; this class keeps no state, so rules on call
 * order belong to the engine.
 */
package app.integrity.ui

import app.checkin.CheckinManager

/**
 * The integrity service that AppServices drives: it holds the check-in engine and starts, pauses
 * (cancels the pending retry) and stops (disposes) it.
 */
class IntegrityViewModel(val engine: CheckinManager) {
    fun start() = engine.start()

    fun pause() = engine.cancelJob()

    fun stop() = engine.dispose()
}
