/*
 * Builds a Koin module that turns the app version and id into a wired integrity stack. The store,
 * API client and check-in manager are singletons, while the view model is a factory. Each of them
 * resolves its dependencies from the Koin scope only when it is first requested, so KeyValueStore,
 * CacheStore, ErrorMapper, AppScope and the qualified HttpClient must be registered in the same
 * graph.
 */
package app.di4

import app.auth.NetworkModule
import app.checkin.CheckinManager
import app.data.CacheStore
import app.di2.AppScope
import app.error.ErrorMapper
import app.integrity.IntegrityStore
import app.integrity.ui.IntegrityViewModel
import app.network2.ApiClient
import app.storage2.KeyValueStore
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Koin module wiring the integrity service.
 */
fun createModule(appVersion: String, appId: String) = module {
    // The builder's receiver is passed on, so every definition lands in this module.
    registerDefinitions(appVersion, appId, this)
}

private fun registerDefinitions(appVersion: String, appId: String, module: Module) {
    // 1. Integrity store
    module.single<IntegrityStore> { createIntegrityStore(this,it) }

    // 2. Network client
    module.single<ApiClient> { createNetworkClient(this,it) }

    // 3. Check-in engine
    module.single<CheckinManager> { createCheckinManager(appVersion, appId,this,it) }

    // 4. Public API interface, created anew on each request
    module.factory<IntegrityViewModel> { createIntegrityViewModel(this,it) }
}

private fun createIntegrityStore(scope: Scope, params: ParametersHolder) =
    IntegrityStore(scope.get<KeyValueStore>())

/**
 * The HttpClient is looked up under the auth qualifier, so an unqualified HttpClient definition
 * will not satisfy it.
 */
private fun createNetworkClient(scope: Scope, params: ParametersHolder): ApiClient {
    // Named HTTP client
    val httpClient = scope.get<HttpClient>(NetworkModule.authQualifier)
    val cacheStore = scope.get<CacheStore>()
    val errorMapper = scope.get<ErrorMapper>()

    return ApiClient(
        httpClient = httpClient,
        contactStore = cacheStore,
        errorParser = errorMapper,
        scope = scope.get<AppScope>()
    )
}

private fun createCheckinManager(
    appVersion: String, appId: String,
    scope: Scope, params: ParametersHolder
) = CheckinManager(
    api = scope.get<ApiClient>(),
    prefs = scope.get<IntegrityStore>(),
    nonceStore = scope.get<KeyValueStore>(),
    appVersion = appVersion,
    appId = appId
)

/**
 * Each request yields a new view model, but all of them share the one singleton CheckinManager.
 */
private fun createIntegrityViewModel(scope: Scope, params: ParametersHolder) =
    IntegrityViewModel(
        engine = scope.get<CheckinManager>(),
    )
