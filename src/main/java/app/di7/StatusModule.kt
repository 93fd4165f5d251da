/*
 * Registers the status feature in two Koin modules. repositoryModule binds one shared
 * StatusRepository, built with the auth-qualified HttpClient, a session store and an error parser.
 * viewModelModule binds StatusViewModel as a factory that pulls that repository, token storage, a
 * session manager and a contact info source from the scope. Because the view model resolves
 * StatusRepository when it is created, loading viewModelModule without repositoryModule makes
 * every StatusViewModel request fail.
 */
package app.di7

import app.auth.NetworkModule
import app.status.StatusRepository
import app.status.StatusViewModel
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Status module.
 * Provides the status repository and view model.
 */
object StatusModule {
    
    /**
     * Status repository module definition.
     * @return Module for the status repository
     */
    val repositoryModule: Module = module {
        // The extension runs on the module's DSL receiver, so the definition lands in
        // repositoryModule.
        defineStatusRepository()
    }
    
    /**
     * Status view model module definition.
     * @return Module for the status view model
     */
    val viewModelModule: Module = module {
        // Kept apart from the repository definition so that the view model binding can be loaded
        // in its own module.
        defineStatusViewModel()
    }
    
    /**
     * Define the status repository.
     */
    private fun Module.defineStatusRepository() {
        // single makes every StatusViewModel share one StatusRepository.
        single<StatusRepository> { 
            // The lambda's receiver scope is passed on explicitly, so provideStatusRepository's
            // lookups resolve against the same scope Koin uses for this single.
            provideStatusRepository(this) 
        }
    }
    
    /**
     * Define view model dependency.
     */
    private fun Module.defineStatusViewModel() {
        // factory builds a new view model on each request; it carries the caller's injection
        // parameters.
        factory<StatusViewModel> { 
            // A new StatusViewModelFactory is made per request and invoked as a function with the
            // scope and the request's parameters.
            StatusViewModelFactory()(this, it) 
        }
    }
    
    /**
     * Provide the status repository instance.
     * @param scope Koin scope
     * @return StatusRepository instance
     */
    private fun provideStatusRepository(scope: Scope): StatusRepository {
        // Only the HttpClient bound under the auth qualifier is used; resolution fails if none is
        // registered under it.
        val httpClient = scope.get<HttpClient>(NetworkModule.authQualifier)
        // As a single, this runs once, at the first StatusRepository request; a missing session
        // store or error parser throws to that first requester.
        return StatusRepository(
            httpClient = httpClient,
            sessionStore = scope.get(),
            errorParser = scope.get()
        )
    }
    
    /**
     * Status view model factory.
     * Creates view model instances with dependencies.
     */
    class StatusViewModelFactory : (Scope, ParametersHolder) -> StatusViewModel {
        override fun invoke(scope: Scope, params: ParametersHolder): StatusViewModel {
            // The parameters pass through but are never read, so values given at injection change
            // nothing.
            return createStatusViewModel(scope, params)
        }
        
        /**
         * Create view model instance.
         * @param scope Koin scope
         * @param params Parameters
         * @return StatusViewModel instance
         */
        fun createStatusViewModel(scope: Scope, params: ParametersHolder): StatusViewModel {
            // The repository resolved here is the shared single, not a new copy.
            return StatusViewModel(
                statusRepository = scope.get<StatusRepository>(),
                tokenStorage = scope.get(),
                sessionManager = scope.get(),
                contactInfoSource = scope.get()
            )
        }
    }
}
