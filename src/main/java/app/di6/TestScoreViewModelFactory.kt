/*
 * Builds a new TestScoreViewModel per call from dependencies the Koin scope resolves by type.
 */
package app.di6

import app.testscore.TestScoreViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TestScoreViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        // Repository is resolved before savedStateHandle, so a missing repository is reported
        // first.
        return TestScoreViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
