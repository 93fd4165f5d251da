package app.di6

import androidx.lifecycle.ViewModel
import app.payment.ConfigHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ConfigHolderFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Callers receive the ConfigHolder typed only as ViewModel, the declared result.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        ConfigHolder(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
