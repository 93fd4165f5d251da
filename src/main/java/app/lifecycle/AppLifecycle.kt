/*
 * One shared LifecycleOwner for the whole process; its single registry is created with the object,
 * so every observer sees the same state changes.
 */
package app.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The desktop process's own lifecycle, handed by main to AnalyticsFacade.initialize: main moves it
 * to RESUMED at start (ON_START); CREATED gives ON_STOP (persist and upload), DESTROYED ends analytics.
 * Driven from main's thread rather than the Swing event thread, hence createUnsafe.
 */
object AppLifecycle : LifecycleOwner {
    override val lifecycle = LifecycleRegistry.createUnsafe(this)
}
