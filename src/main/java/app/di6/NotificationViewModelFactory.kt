/*
 * Builds a NotificationViewModel for Koin with two constructor arguments taken from the scope by
 * type; injection parameters are ignored, and invoke forwards so the factory can serve as a
 * definition.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.notifications.NotificationViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class NotificationViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each scope.get() resolves by the inferred parameter type; a missing definition throws when
     * create runs.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        NotificationViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
