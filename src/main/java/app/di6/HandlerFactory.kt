package app.di6

import androidx.lifecycle.ViewModel as DataSource
import app.notifications.NotificationViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class HandlerFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * Each scope.get() resolves by the inferred parameter type; a missing definition throws when
     * create runs.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        NotificationViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
