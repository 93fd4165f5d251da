/*
 * Supplies a coroutine scope whose child coroutines fail independently under a supervisor job and
 * run on the dispatcher that DispatcherProvider returns.
 */
package app.di2

import app.di7.DispatcherProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class AppScope : CoroutineScope {

    private val context: CoroutineContext = SupervisorJob() + DispatcherProvider.getDispatcher()

    override val coroutineContext: CoroutineContext
        get() = context
}
