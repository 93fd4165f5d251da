/*
 * Builds the app.quiz.state TestViewModel for Koin from two scope lookups, each typed by the
 * constructor; parameters are ignored, and invoke forwards to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class QuizTestViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Fully qualified to pick the app.quiz.state class, distinct from
     * app.test.viewmodel.TestViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        app.quiz.state.TestViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
