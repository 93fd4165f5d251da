package app.di6

import app.pelledor.PelleDorViewModel
import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PelleDorViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // Arguments are resolved in the order written: api first, then savedStateHandle, so a
        // missing api fails first.
        return PelleDorViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
