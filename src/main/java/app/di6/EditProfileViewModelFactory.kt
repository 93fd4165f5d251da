/*
 * Builds an EditProfileViewModel for Koin, passing its repository and preferences by parameter
 * name, each resolved from the scope by type when create runs; the parameters holder is never
 * read.
 */
package app.di6

import app.profile2.EditProfileViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EditProfileViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        // The result is returned as ViewModel, so callers see only that type, not
        // EditProfileViewModel.
        return EditProfileViewModel(
            repository = scope.get(),
            preferences = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
