package app.di7

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatcher provider.
 * Supplies the coroutine dispatcher registered in the dispatcher module.
 */
object DispatcherProvider {
    
    /**
     * Get the coroutine dispatcher.
     * @return CoroutineDispatcher instance
     */
    fun getDispatcher(): CoroutineDispatcher {
        // Because the module registers this as single, Koin calls here once per application.
        return Dispatchers.IO
    }
}
