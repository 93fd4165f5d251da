/*
 * Boots the desktop app. startApp loads native libraries, initialises FileKit and Koin, starts the
 * app services with the lifecycle owner, and then starts capture protection and display watching.
 * main then drives StatusViewModel and prints each new destination.
 */
package app.startup

import androidx.lifecycle.Lifecycle
import app.di2.AppScope
import app.diagnostics.DisplayMonitorBridge
import app.dpop.DesktopLibraryLoader
import app.lifecycle.AppLifecycle
import app.status.StatusViewModel
import dorrotec.ScreenCaptureGuard
import io.github.vinceglb.filekit.FileKit
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/**
 * Starts what the app expects at launch, once per process.
 */
fun startApp() {
    DesktopLibraryLoader.load()
    FileKit.init("sampleacademy")
    KoinBootstrap.start()
    app.service.AppServices.start()
    app.service.AppServices.register(AppLifecycle)
    AppLifecycle.lifecycle.currentState = Lifecycle.State.RESUMED
    // When the process ends, the lifecycle moves down (ON_STOP persists and uploads the analytics
    // events, ON_DESTROY ends analytics); the stop path gets two seconds before the JVM halts.
    Runtime.getRuntime().addShutdownHook(Thread {
        AppLifecycle.lifecycle.currentState = Lifecycle.State.DESTROYED
        // The JVM waits for shutdown hooks to return, so this sleep holds the exit open.
        Thread.sleep(2_000)
    })
    ScreenCaptureGuard.startProtection()
    DisplayMonitorBridge.registerDisplayWatcher()
    // GlobalContext.get() needs Koin running, which KoinBootstrap.start set up earlier in this
    // function.
    DisplayMonitorBridge.startPolling(GlobalContext.get().get<AppScope>())
}

/**
 * The desktop start: the app's first screen logic, StatusViewModel, printing each destination it
 * reaches.
 */
fun main() {
    startApp()
    val status = GlobalContext.get().get<StatusViewModel>()
    status.fetchStatus()
    runBlocking {
        // A destination is printed only when it differs from the previous one. runBlocking keeps
        // main alive as long as the flow is being collected.
        status.state.map { it.destination }.distinctUntilChanged().collect { println("destination: $it") }
    }
}
