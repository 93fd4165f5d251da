/*
 * Builds a CommentsViewModel for Koin registration; create takes its dependency from the scope and
 * ignores the parameters holder, and invoke lets the factory act as a definition function.
 */
package app.di6

import app.bookmarks.CommentsViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CommentsViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * CommentsViewModel gets one dependency, resolved from the scope by its parameter type.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        CommentsViewModel(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
