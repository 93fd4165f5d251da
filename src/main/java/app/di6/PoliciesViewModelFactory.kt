/*
 * Creates a new PoliciesViewModel on every call, with the repository resolved before the
 * savedStateHandle from the Koin scope; invoke only forwards to create.
 */
package app.di6

import policies.PoliciesViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PoliciesViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return PoliciesViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
