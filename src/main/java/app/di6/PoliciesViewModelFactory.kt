package app.di6

import policies.PoliciesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PoliciesViewModelFactory : (Scope, ParametersHolder) -> PoliciesViewModel {
    fun create(scope: Scope, holder: ParametersHolder): PoliciesViewModel {
        // Named arguments keep the wiring correct if the constructor's parameter order changes.
        return PoliciesViewModel(
            repository = scope.get(),
            args = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): PoliciesViewModel = create(scope, holder)
}
