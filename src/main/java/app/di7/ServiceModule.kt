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
 * Service layer module.
 * Provides the status repository and view model.
 */
object ServiceModule {
    
    /**
     * Network module definition.
     * @return Module for network dependencies
     */
    val networkModule: Module = module {
        defineApiService()
    }
    
    /**
     * Service module definition.
     * @return Module for service layer dependencies
     */
    val serviceModule: Module = module {
        defineRepository()
    }
    
    /**
     * Define API service dependency.
     */
    private fun Module.defineApiService() {
        // single makes every StatusViewModel share one StatusRepository.
        single<StatusRepository> { 
            provideApiService(this) 
        }
    }
    
    /**
     * Define view model dependency.
     */
    private fun Module.defineRepository() {
        // factory builds a new view model on each request; it carries the caller's injection
        // parameters.
        factory<StatusViewModel> { 
            ServiceFactory()(this, it) 
        }
    }
    
    /**
     * Provide API service instance.
     * @param scope Koin scope
     * @return StatusRepository instance
     */
    private fun provideApiService(scope: Scope): StatusRepository {
        // Only the HttpClient bound under the auth qualifier is used; resolution fails if none is
        // registered under it.
        val httpClient = scope.get<HttpClient>(NetworkModule.authQualifier)
        return StatusRepository(
            httpClient = httpClient,
            sessionStore = scope.get(),
            errorParser = scope.get()
        )
    }
    
    /**
     * Service factory.
     * Creates view model instances with dependencies.
     */
    class ServiceFactory : (Scope, ParametersHolder) -> StatusViewModel {
        override fun invoke(scope: Scope, params: ParametersHolder): StatusViewModel {
            // The parameters pass through but are never read, so values given at injection change
            // nothing.
            return createRepository(scope, params)
        }
        
        /**
         * Create view model instance.
         * @param scope Koin scope
         * @param params Parameters
         * @return StatusViewModel instance
         */
        fun createRepository(scope: Scope, params: ParametersHolder): StatusViewModel {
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
