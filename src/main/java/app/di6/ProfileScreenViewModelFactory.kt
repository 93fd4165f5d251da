/*
 * Builds a ProfileViewModel for Koin, resolving all four constructor arguments from the scope by
 * their inferred types; the parameters holder is never read, and invoke forwards to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.profile.ProfileViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ProfileScreenViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Every call repeats all four scope lookups before constructing a new ProfileViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        ProfileViewModel(scope.get(), scope.get(), scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
