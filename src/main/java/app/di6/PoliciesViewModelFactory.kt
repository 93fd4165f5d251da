package app.di6

import policies.PoliciesViewModel
import base.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PoliciesViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // Named arguments keep the wiring correct if the constructor's parameter order changes.
        return PoliciesViewModel(
            api = scope.get(),
            contextProvider = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
