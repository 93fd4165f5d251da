package app.di6

import app.profile2.ProfileViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ProfileViewModelFactory : (Scope, ParametersHolder) -> ProfileViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ProfileViewModel {
        // The result is returned as DataSource, so callers see only that type, not
        // ProfileViewModel.
        return ProfileViewModel(
            repository = scope.get(),
            preferences = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ProfileViewModel = create(scope, holder)
}
