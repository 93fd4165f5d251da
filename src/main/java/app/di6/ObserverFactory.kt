package app.di6

import androidx.lifecycle.ViewModel as DataSource
import app.test.viewmodel.TestViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ObserverFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * This TestViewModel is app.test.viewmodel's; app.quiz.state declares another class with that
     * name.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        TestViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
