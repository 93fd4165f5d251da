/*
 * Builds a LiveSessionViewModel for Koin by resolving all three constructor arguments from the
 * scope; nothing is taken from the injection parameters, and invoke delegates to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.livesession.LiveSessionViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LiveSessionViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Three dependencies are resolved in argument order; the first that Koin cannot find aborts
     * construction.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        LiveSessionViewModel(scope.get(), scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
