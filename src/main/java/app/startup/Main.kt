package app.startup

import app.status.StatusViewModel
import io.github.vinceglb.filekit.FileKit
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/**
 * Starts what the app expects at launch, once per process.
 */
fun startApp() {
    FileKit.init("sampleacademy")
    KoinBootstrap.start()
}

/**
 * The desktop start: the app's first screen logic, StatusViewModel, printing each destination it
 * reaches.
 */
fun main() {
    startApp()
    val status = GlobalContext.get().get<StatusViewModel>()
    runBlocking {
        status.state.map { it.destination }.distinctUntilChanged().collect { println("destination: $it") }
    }
}
