import app.startup.startApp
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import stubs.StubServer
import stubs.startStubServer

/**
 * One stand-in API server and one program start for the whole test run, as main starts it.
 */
object TestApp {
    val server: StubServer by lazy { startStubServer(0) }

    val koin: Koin by lazy {
        System.setProperty("api.base.url", "http://127.0.0.1:${server.port}/")
        System.setProperty("comments.url", "http://127.0.0.1:${server.port}/comments")
        startApp()
        GlobalContext.get()
    }
}
