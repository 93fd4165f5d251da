package app.di6

import app.testscore.TestScoreViewModel
import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TestScoreViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    /**
     * Builds a new view model on every call; whether it is reused depends on how it is registered.
     */
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        return TestScoreViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
