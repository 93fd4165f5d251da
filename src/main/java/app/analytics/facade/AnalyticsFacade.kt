package app.analytics.facade

import app.lifecycle.LifecycleTracker
import app.viewmodel.SessionViewModel
import analytics.events.ScreenEventTracker
import androidx.lifecycle.LifecycleOwner
import com.selvario.models.AnalyticsEvent
import com.selvario.models.AppScreen
import com.selvario.models.LoginMethod
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

/**
 * Static-style facade for the analytics package.
 *
 * Resolves the analytics session service from the Koin root scope.
 *
 * ```
 * AnalyticsFacade.trackEvent(screen, courseId, videoId, noteId, packageId)
 * AnalyticsFacade.trackSimpleEvent(screen)
 * AnalyticsFacade.onStart()
 * AnalyticsFacade.onStop()
 * AnalyticsFacade.flush()
 * ```
 */
internal object AnalyticsFacade {

    /**
     * Looked up again on every call. The definition is a factory, so each call returns a new
     * SessionViewModel. Throws if Koin has not been started.
     */
    @OptIn(KoinInternalApi::class)
    private fun resolveService(): SessionViewModel {
        val koin = KoinPlatform.getKoin()
        return koin.scopeRegistry.rootScope.get<SessionViewModel>()
    }

    /** Get the [ScreenEventTracker] held by the session service. */
    fun getTracker(): ScreenEventTracker = resolveService().getTracker()

    /** Initialize the analytics system and register lifecycle hooks. */
    fun initialize(owner: LifecycleOwner) {
        // This also makes a missing Koin setup or definition fail here, before any lifecycle hooks
        // exist.
        resolveService() // Creates the service before the hooks are registered
        LifecycleTracker.register(owner)
    }

    // ── Public API wrappers ────────────────────────────────────────────

    /** Track a screen event with its details. */
    fun trackEvent(screen: AppScreen, courseId: String?, videoId: String?, noteId: String?, packageId: String?) {
        getTracker().recordScreen(screen, courseId, videoId, noteId, packageId)
    }

    /** Track a screen with minimal metadata. */
    fun trackSimpleEvent(screen: AppScreen) {
        getTracker().recordScreen(screen, null, null, null, null)
    }

    /** Track a custom analytics event. */
    fun logEvent(name: AnalyticsEvent, type: LoginMethod, isSuccess: Boolean = true, customData: String? = null, screen: AppScreen? = null) {
        // Arguments are positional: screen goes fourth and customData fifth, the reverse of this
        // method's own parameter order.
        getTracker().trackEvent(name, type,isSuccess,screen,customData)
    }

    /** Forward the start signal to the session service. */
    fun onStart() {
        // onStart, onStop and flush each resolve their own service, so they may reach different
        // instances.
        resolveService().onStart()
    }

    /** Forward the stop signal to the session service. */
    fun onStop() {
        resolveService().onStop()
    }

    /** Ask the session service to flush its events. */
    fun flush() {
        resolveService().release()
    }
}
