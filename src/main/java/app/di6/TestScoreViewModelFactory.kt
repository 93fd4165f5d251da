package app.di6

import app.testscore.TestScoreViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TestScoreViewModelFactory : (Scope, ParametersHolder) -> TestScoreViewModel {
    /**
     * Builds a new view model on every call; whether it is reused depends on how it is registered.
     */
    fun create(scope: Scope, holder: ParametersHolder): TestScoreViewModel {
        return TestScoreViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): TestScoreViewModel = create(scope, holder)
}
