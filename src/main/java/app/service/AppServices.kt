package app.service

import app.checkin.CheckinManager
import app.analytics.facade.AnalyticsFacade
import app.integrity.ui.IntegrityViewModel
import androidx.lifecycle.LifecycleOwner
import com.selvario.models.CheckinState
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

object AppServices {

    /**
     * Resolved from the root scope on every read, and IntegrityViewModel is a factory binding, so
     * each access builds a new instance.
     */
    @OptIn(KoinInternalApi::class)
    private val service: IntegrityViewModel
        get() = KoinPlatform.getKoin().scopeRegistry.rootScope.get()



    /**
     * The check-in engine held by the integrity service.
     */
    val engine: CheckinManager
        get() = service.engine

    fun lastError(): String? = engine.lastError

    fun warnings(): List<String> = engine.warnings.value




    /**
     * Hands the given lifecycle owner to the analytics hooks.
     */
    fun register(owner: LifecycleOwner) {
        // Resolves the service from Koin before attaching
        service
        // KoinPlatform.getKoin() throws if Koin has not been started, so this fails before
        // anything is attached.
        AnalyticsFacade.initialize(owner)
    }

    /**
     * Runs a check-in through the engine; the event defaults to "install".
     */
    suspend fun checkIn(name: String? = null, event: String? = "install"): CheckinState =
        engine.awaitVerification(name, event ?: "install")


    /**
     * Starts the integrity service.
     */
    fun start() {
        service.start()
    }

    /**
     * Pauses the integrity service.
     */
    fun pause() {
        // pause() maps to the service's pause(); the service's own stop() is reached only through
        // stop().
        service.pause()
    }

    /**
     * Stops the integrity service.
     */
    fun stop() {
        service.stop()
    }
}
