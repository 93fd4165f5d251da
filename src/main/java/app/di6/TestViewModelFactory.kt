/*
 * Builds the TestViewModel chosen by the import for Koin, from two scope lookups typed by its
 * constructor; the parameters holder is unused, and invoke delegates to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.test.viewmodel.TestViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TestViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * This TestViewModel is app.test.viewmodel's; app.quiz.state declares another class with that
     * name.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        TestViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
