package app.di6

import app.profile.ProfileViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ResolverFactory : Function2<Scope, ParametersHolder, ProfileViewModel> {
    /**
     * Every call repeats all four scope lookups before constructing a new ProfileViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): ProfileViewModel =
        ProfileViewModel(scope.get(), scope.get(), scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ProfileViewModel = create(scope, params)
}
