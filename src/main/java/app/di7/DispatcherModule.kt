package app.di7

import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Dispatcher module.
 * Provides the coroutine dispatcher.
 */
object DispatcherModule {
    
    /**
     * Dispatcher module definition.
     * @return Module for dispatcher dependencies
     */
    val dispatcherModule: Module = module {
        defineDispatcher()
    }
    
    /**
     * Define dispatcher dependencies.
     */
    private fun Module.defineDispatcher() {
        // single caches the first result, so every CoroutineDispatcher injection in one Koin
        // application receives that same dispatcher.
        single<CoroutineDispatcher> { 
            provideDispatcher(this) 
        }
    }
    
    /**
     * Provide dispatcher.
     * @param scope Koin scope
     * @return CoroutineDispatcher instance
     */
    private fun provideDispatcher(scope: Scope): CoroutineDispatcher {
        // The scope argument is never read; the dispatcher comes only from DispatcherProvider.
        return DispatcherProvider.getDispatcher()
    }
}
