package app.di6

import app.profile2.EditProfileViewModel
import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ProfileViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // The result is returned as DataSource, so callers see only that type, not
        // EditProfileViewModel.
        return EditProfileViewModel(
            repository = scope.get(),
            preferences = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
