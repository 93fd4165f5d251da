package app.di6

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MonitorFactory : Function2<Scope, ParametersHolder, app.quiz.state.TestViewModel> {
    /**
     * Fully qualified to pick the app.quiz.state class, distinct from
     * app.test.viewmodel.TestViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): app.quiz.state.TestViewModel =
        app.quiz.state.TestViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): app.quiz.state.TestViewModel = create(scope, params)
}
