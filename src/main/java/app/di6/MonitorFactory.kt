package app.di6

import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MonitorFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * Fully qualified to pick the app.quiz.state class, distinct from
     * app.test.viewmodel.TestViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        app.quiz.state.TestViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
