package app.di6

import androidx.lifecycle.ViewModel as DataSource
import app.profile.ProfileViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ResolverFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * Every call repeats all four scope lookups before constructing a new ProfileViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        ProfileViewModel(scope.get(), scope.get(), scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
